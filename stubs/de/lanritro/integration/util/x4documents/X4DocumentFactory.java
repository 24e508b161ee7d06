package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

/**
 * Stand-in for the integration server's document factory. The mime type is taken and not kept, as
 * nothing here reads it.
 */
public final class X4DocumentFactory {

    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(Document document) {
        return createX4Document(document, StandardCharsets.UTF_8.name(), "text/xml");
    }

    public static X4Document createX4Document(Document document, String encoding, String mimeType) {
        return createX4Document(document.asXML(), encoding, mimeType);
    }

    public static X4Document createX4Document(String content, String encoding, String mimeType) {
        return new X4Document(content.getBytes(Charset.forName(encoding)), encoding);
    }
}
