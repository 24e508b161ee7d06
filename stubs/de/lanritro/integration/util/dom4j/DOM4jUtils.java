package de.lanritro.integration.util.dom4j;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Stand-in for the integration server's dom4j helpers.
 */
public final class DOM4jUtils {

    private DOM4jUtils() {
    }

    /**
     * The child elements, in document order.
     */
    public static List<Element> elements(Element element) {
        return element.elements();
    }

    /**
     * The child elements with the given name, in document order.
     */
    public static List<Element> elements(Element element, String name) {
        return element.elements(name);
    }

    public static void copyAttributes(Element from, Element to) {
        for (Attribute attribute : from.attributes()) {
            to.addAttribute(attribute.getQName(), attribute.getValue());
        }
    }
}
