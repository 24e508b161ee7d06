package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the integration server's document: the bytes passed between adapters, with their
 * encoding and mime type. Made by X4DocumentFactory.
 */
public class X4Document {
    private final byte[] content;
    private final String encoding;

    X4Document(byte[] content, String encoding) {
        this.content = content;
        this.encoding = encoding;
    }

    /**
     * @throws DocumentException when the content is not XML
     */
    public Document getAsDocument() throws DocumentException {
        return new SAXReader().read(new ByteArrayInputStream(content));
    }

    public String getAsString() {
        return new String(content, Charset.forName(encoding));
    }

    public byte[] getAsByteArray() {
        return content;
    }
}
