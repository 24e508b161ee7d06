/*
 * Round-trip tests for the coordinate formats. They encode and decode the polyline string against
 * raw deltas, parse each XML input element into coordinates, and write a three-point line out
 * through four formats before parsing it back.
 */
package de.lanritro.integration.adapter.geo.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

class FormatTest {

    private static final String POLYLINE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";
    /**
     * Alternating latitude and longitude differences in 1e-5 degrees: 3850000 and -12020000 give
     * the first point 38.5, -120.2, then 220000 and -75000 add 2.2 and -0.75 for 40.7, -120.95,
     * the points expected from the GoogleLine parse below.
     */
    private static final List<Long> POLYLINE_DELTAS = Arrays.asList(3850000L, -12020000L, 220000L, -75000L, 255200L, -550300L);

    @Test
    void googleHelperEncodesAndDecodes() {
        assertEquals(POLYLINE, GoogleHelper.encode(POLYLINE_DELTAS));
        assertEquals(POLYLINE_DELTAS, GoogleHelper.decode(POLYLINE));
        // A single zero delta encodes to one character, a question mark.
        assertEquals("?", GoogleHelper.encode(Arrays.asList(0L)));
    }

    private static List<Coordinate> parse(String xml) throws DocumentException {
        return Format.parseOne(DocumentHelper.parseText(xml).getRootElement());
    }

    @Test
    void readsEachInputFormat() throws DocumentException {
        Coordinate berlin = new Coordinate(52.52001, 13.405);
        assertEquals(Arrays.asList(berlin),
                parse("<GeoDecimal><Latitude> 52.52001 </Latitude><Longitude>13.405</Longitude></GeoDecimal>"));
        // GeoE5 holds whole numbers in 1e-5 degrees, so 5252001 reads as 52.52001; the GeoDecimal
        // case above shows that whitespace around a value is accepted.
        assertEquals(Arrays.asList(berlin), parse("<GeoE5><Latitude>5252001</Latitude><Longitude>1340500</Longitude></GeoE5>"));
        assertEquals(Arrays.asList(new Coordinate(38.5, -120.2)), parse("<GooglePoint>_p~iF~ps|U</GooglePoint>"));
        assertEquals(Arrays.asList(new Coordinate(38.5, -120.2), new Coordinate(40.7, -120.95), new Coordinate(43.252, -126.453)),
                parse("<GoogleLine>" + POLYLINE + "</GoogleLine>"));
        // 1111949 m east on a sphere of 6371 km is 10 degrees
        assertEquals(Arrays.asList(new Coordinate(0., 10.)), parse("<PtvPoint><X>1111949</X><Y>0</Y></PtvPoint>"));
        // PtvLine is a flat list of X,Y pairs in metres, with spaces around the commas ignored;
        // -1111949 m is 10 degrees west.
        assertEquals(Arrays.asList(new Coordinate(0., 0.), new Coordinate(0., -10.)), parse("<PtvLine>0, 0 ,-1111949,0</PtvLine>"));
    }

    @Test
    void writesWhatItReads() {
        List<Coordinate> line = Arrays.asList(new Coordinate(38.5, -120.2), new Coordinate(40.7, -120.95), new Coordinate(43.252, -126.453));
        for (Format format : Arrays.asList(Format.GeoDecimal, Format.GeoE5, Format.GooglePoint, Format.GoogleLine)) {
            List<Element> elements = format.xmlFromList(line);
            // Format.parse takes the element list produced by xmlFromList, so each of these
            // formats must read back the coordinates it wrote.
            assertEquals(line, Format.parse(elements), format.name());
        }
        // GoogleLine writes the whole line as the text of a single element, and that text equals
        // the encoded constant.
        assertEquals(POLYLINE, Format.GoogleLine.xmlFromList(line).get(0).getText());
    }
}
