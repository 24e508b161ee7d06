/*
 * Converts between lists of signed long values and a string of printable ASCII characters. Each
 * value is shifted left one bit, with the bits inverted if it is negative, and then split into
 * 5-bit chunks with the least significant chunk first. Every chunk except the last gets the 0x20
 * continuation bit, and 63 is added to each. decode reverses these steps, with decodePart and
 * encodePart doing the per-value work.
 */
package de.lanritro.integration.adapter.geo.calc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This helper provides functions to encode and decode google line format.
 */
public class GoogleHelper {

    /**
     * @param encoded google-encoded string
     * @return the list of decoded values
     */
    public static List<Long> decode(final String encoded) {
        List<Long> result = new ArrayList<Long>();

        byte[] bytes;
        try {
            bytes = encoded.getBytes("US-ASCII");
        }
        catch (UnsupportedEncodingException e) {
            AssertionError error = new AssertionError("Charset US-ASCII should be in all JVMs.");
            error.initCause(e);
            throw error;
        }

        // subtract 63 from all bytes
        for (int i = 0; i < bytes.length; i++) {
            // This undoes the offset that encode adds.
            bytes[i] -= 63;
        }

        List<Integer> part = new LinkedList<Integer>();

        for (int pos = 0; pos < bytes.length; pos++) {
            int actual = bytes[pos] & 0x1f; // 0x1f = 11111
            part.add(actual);

            // if bit 0x20 is not set, this chunk ends the current value
            if ((bytes[pos] & 0x20) == 0) {
                // The chunks were stored least significant first, so reversing them lets
                // decodePart build the value most significant first.
                Collections.reverse(part);
                Long value = decodePart(part);
                result.add(value);
                part = new LinkedList<Integer>();
            }
        }
        // A well-formed string ends on a chunk without the continuation bit; with assertions off,
        // any trailing unfinished chunks are dropped.
        assert part.isEmpty();
        return result;
    }

    private static Long decodePart(List<Integer> part) {
        long value = 0l;
        for (Integer i : part) {
            value <<= 5;
            value += i;
        }
        // if the sign bit is set, invert all bits
        if ((value & 0x01l) != 0l) {
            value = ~value;
        }
        // An arithmetic shift, so negative values keep their sign.
        value = value >> 1;
        return value;
    }

    public static String encode(List<Long> coordinates) {
        StringBuilder sb = new StringBuilder();
        for (Long value : coordinates) {
            List<Integer> parts = encodePart(value);
            byte[] bytes = new byte[parts.size()];
            for (int i = 0; i < parts.size(); i++) {
                int part = parts.get(i);
                part += 63;
                bytes[i] = (byte) part;
            }
            try {
                sb.append(new String(bytes, "US-ASCII"));
            }
            catch (UnsupportedEncodingException e) {
                AssertionError error = new AssertionError("Charset US-ASCII should be in all JVMs.");
                error.initCause(e);
                throw error;
            }
        }
        return sb.toString();
    }

    private static List<Integer> encodePart(Long value) {
        List<Integer> result = new ArrayList<Integer>();
        long tempValue = value;
        // Example: 16 shifts to 32, which splits into chunks [0, 1]. The loop below marks chunk 0
        // as continued, giving [32, 1], which encodes to "_@".
        tempValue <<= 1;
        if (value < 0l) {
            tempValue = ~tempValue;
        }
        result.add(getChunk(tempValue));
        tempValue >>= 5;

        while (tempValue != 0l) {
            result.add(getChunk(tempValue));
            tempValue >>= 5;
        }

        // The last chunk is left unmarked, which is how decode finds the end of the value.
        for (int i = result.size() - 2; i >= 0; i--) {
            int tempInt = result.get(i);
            tempInt += 0x20;
            result.set(i, tempInt);
        }

        return result;
    }

    private static Integer getChunk(long value) {
        return (int) (value & 0x1f);
    }
}
