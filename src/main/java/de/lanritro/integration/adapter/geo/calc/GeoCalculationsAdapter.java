/*
 * Reads an XML document, takes the Polyline and Polygon children of its root, and turns their
 * child elements into coordinate lists through Format.parse. From these it writes a new XML
 * result: line lengths, bounding boxes, format conversion, two kinds of simplification, pairwise
 * intersection, or a polyline split by a polygon. Polygons arrive open, so length, simplification
 * and intersection first close them by appending their first point, which makes the edge back to
 * the start count. Output points are written in the Format held by the Configuration bean.
 * Failures return a plain-text message after updating the Status passed to init, so init must run
 * before any operation can fail.
 */
package de.lanritro.integration.adapter.geo.calc;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one Configuration instance and one Status for the lifetime of the adapter, and every
 * operation reads both.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Geo Calculation",
        category = "Geo Location",
        description = "Provides multiple calculation operations for geographical polygons or polylines that are specified as "
                + "GeoDecimal, GeoE5, GooglePoint, GoogleLine, PTVLine or PTVPoint: It converts polylines or polygons into the "
                + "formats GeoDecimal, GeoE5, GooglePoint or GoogleLine, calculates the length of polyline or polygon lines, "
                + "calculates intersections of polygons and polylines, calculates the bounding box for polylines or polygons "
                + "(for map clips), and calculates line segments of a polyline that crosses a polygon.",
        configurationBeanClass = GeoCalculationsAdapter.Configuration.class,
        version = "1.0.0")
public class GeoCalculationsAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeoCalculationsAdapter.class);

    /**
     * Name of the root element for the results of most operations; SegmentLineByPolygon uses
     * "Result" instead.
     */
    private static final String DATA = "Data";
    /**
     * Only direct children of the input root with exactly these names are processed; any other
     * child is skipped without a message.
     */
    private static final String POLYGON = "Polygon";
    private static final String POLYLINE = "Polyline";

    private static final String MESSAGE_NOT_VALID_INPUT_XML = "Input is not an XML document.";

    /**
     * getConfigurationBean hands out this same instance, so values set on it through the setters
     * are what the operations read later.
     */
    private final Configuration config = new Configuration();

    /**
     * Set by init and used by abortWarn and abortError; a failure before init would dereference
     * null here.
     */
    private Status status;

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {
        // tut nichts
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    /**
     * Writes one Length element per Polyline or Polygon, copying the source element's attributes
     * and putting the summed segment length in its text.
     */
    @AdapterOperation(name = "LineLength")
    public X4Document doLineLength(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Document result = DocumentHelper.createDocument();
        Element outRoot = result.addElement(DATA);

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                Element poly = outRoot.addElement("Length");
                DOM4jUtils.copyAttributes(element, poly);

                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);
                // Closing the ring adds the edge from the last point back to the first, e.g. a
                // four-corner square yields four segments instead of three.
                if ((POLYGON.equals(name)) && (!coords.isEmpty())) {
                    coords.add(coords.get(0));
                }

                double length = lengthOfLine(coords);
                // The US locale with grouping off gives a dot decimal and no thousands separators,
                // and the default pattern keeps at most three fraction digits, e.g. 1234.56789
                // becomes "1234.568".
                poly.setText(numberFormat().format(length));
            }
        }

        return X4DocumentFactory.createX4Document(result);
    }

    @AdapterOperation(name = "BoundingBox")
    public X4Document doBoundingBox(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Document result = DocumentHelper.createDocument();
        Element outRoot = result.addElement(DATA);

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                Element box = outRoot.addElement("BoundingBox");
                DOM4jUtils.copyAttributes(element, box);

                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);

                // Seeded at opposite extremes so the first coordinate replaces all four; the
                // maximum starts at -Double.MAX_VALUE because Double.MIN_VALUE is the smallest
                // positive value, not the most negative. With no coordinates, the seeds are
                // written out unchanged.
                double minLat = Double.MAX_VALUE;
                double maxLat = -Double.MAX_VALUE;
                double minLong = Double.MAX_VALUE;
                double maxLong = -Double.MAX_VALUE;

                for (Coordinate c : coords) {
                    if (c.latitude < minLat) {
                        minLat = c.latitude;
                    }
                    if (c.latitude > maxLat) {
                        maxLat = c.latitude;
                    }

                    if (c.longitude < minLong) {
                        minLong = c.longitude;
                    }
                    if (c.longitude > maxLong) {
                        maxLong = c.longitude;
                    }
                }
                // A fresh formatter is needed here because the precision change below would
                // otherwise carry over into other outputs.
                NumberFormat nf = numberFormat();
                nf.setMaximumFractionDigits(5);
                box.addElement("MinLatitude").addText(nf.format(minLat));
                box.addElement("MaxLatitude").addText(nf.format(maxLat));
                box.addElement("MinLongitude").addText(nf.format(minLong));
                box.addElement("MaxLongitude").addText(nf.format(maxLong));
            }
        }
        return X4DocumentFactory.createX4Document(result);
    }

    /**
     * Returns a new NumberFormat on each call, so callers may change its settings without
     * affecting each other.
     */
    private NumberFormat numberFormat() {
        NumberFormat ff = NumberFormat.getInstance(Locale.US);
        ff.setGroupingUsed(false);
        return ff;
    }

    /**
     * Adds up the lengths of consecutive point pairs, e.g. three points give two segments; zero or
     * one point gives 0.
     */
    private double lengthOfLine(List<Coordinate> coords) {
        double length = 0;
        for (int i = 1; i < coords.size(); i++) {
            LineSegment segment = new LineSegment(coords.get(i - 1), coords.get(i));
            length += segment.length();
        }
        return length;
    }

    /**
     * Re-emits each Polyline or Polygon under its own name and attributes, with its points
     * rewritten in the configured output format and no ring closing.
     */
    @AdapterOperation(name = "LineConversion")
    public X4Document doLineConversion(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Document result = DocumentHelper.createDocument();
        Element outRoot = result.addElement(DATA);

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                Element poly = outRoot.addElement(name);
                DOM4jUtils.copyAttributes(element, poly);
                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);
                for (Element e : config.outputFormat.xmlFromList(coords)) {
                    poly.add(e);
                }
            }
        }
        return X4DocumentFactory.createX4Document(result);
    }

    /**
     * Simplifies each line with the relative cut-off from the configuration.
     */
    @AdapterOperation(name = "LineSimplificationPercent")
    public X4Document doLineSimplificationPercent(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Document result = DocumentHelper.createDocument();
        Element outRoot = result.addElement(DATA);

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                boolean isPolygon = POLYGON.equals(name);
                Element poly = outRoot.addElement(name);
                DOM4jUtils.copyAttributes(element, poly);
                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);
                // The ring is closed before simplifying so that the closing edge takes part; the
                // appended point is removed afterwards, so the output stays in the open form of
                // the input.
                if ((isPolygon) && (!coords.isEmpty())) {
                    coords.add(coords.get(0));
                }

                List<Coordinate> simple = Simplify.simplifyPercent(coords, config.getPercent());

                // The size check keeps a single remaining point instead of removing it.
                if ((isPolygon) && (simple.size() > 1)) {
                    simple.remove(simple.size() - 1);
                }
                for (Element e : config.outputFormat.xmlFromList(simple)) {
                    poly.add(e);
                }
            }
        }
        return X4DocumentFactory.createX4Document(result);
    }

    /**
     * Same flow as the percent variant, but passes the absolute cut-off from the kilometer setting
     * to Simplify.simplifyKilometers.
     */
    @AdapterOperation(name = "LineSimplificationKilometer")
    public X4Document doLineSimplificationKilometer(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Document result = DocumentHelper.createDocument();
        Element outRoot = result.addElement(DATA);

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                boolean isPolygon = POLYGON.equals(name);
                Element poly = outRoot.addElement(name);
                DOM4jUtils.copyAttributes(element, poly);
                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);
                if ((isPolygon) && (!coords.isEmpty())) {
                    coords.add(coords.get(0));
                }

                List<Coordinate> simple = Simplify.simplifyKilometers(coords, config.getKilometer());

                if ((isPolygon) && (simple.size() > 1)) {
                    simple.remove(simple.size() - 1);
                }
                for (Element e : config.outputFormat.xmlFromList(simple)) {
                    poly.add(e);
                }
            }
        }
        return X4DocumentFactory.createX4Document(result);
    }

    /**
     * Collects every Polyline or Polygon, closing polygons, but intersects only the first two
     * found in document order.
     */
    @AdapterOperation(name = "LineIntersection")
    public X4Document doLineIntersection(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        List<List<Coordinate>> lines = new ArrayList<List<Coordinate>>();

        for (Element element : DOM4jUtils.elements(root)) {
            String name = element.getName();
            if (POLYLINE.equals(name) || POLYGON.equals(name)) {
                List<Element> elements = DOM4jUtils.elements(element);
                List<Coordinate> coords = Format.parse(elements);
                if ((POLYGON.equals(name)) && (!coords.isEmpty())) {
                    coords.add(coords.get(0));
                }
                lines.add(coords);
            }
        }

        // With fewer than two lines there is nothing to intersect, so a warning text is returned
        // instead of XML.
        if (lines.size() < 2) {
            String message = "The operation LineIntersection needs 2 polylines/polygons, got: " + lines.size();
            return abortWarn(message);
        }

        if (lines.size() > 2) {
            LOGGER.warn("The operation LineIntersection needs 2 polylines/polygons, got: " + lines.size() + ". Additional elements will be ignored.");
        }

        List<Coordinate> a = lines.get(0);
        List<Coordinate> b = lines.get(1);

        // Each line needs at least two points to form a single segment.
        if ((a.size() >= 2) && (b.size() >= 2)) {
            List<Coordinate> intersect = calculateIntersections(a, b);

            Document result = DocumentHelper.createDocument();
            Element outRoot = result.addElement(DATA);

            Element intersectionElement = outRoot.addElement("Intersection");
            for (Element e : config.outputFormat.xmlFromList(intersect)) {
                intersectionElement.add(e);
            }
            return X4DocumentFactory.createX4Document(result);
        }
        else {
            return abortWarn("Not enough points in lines to do intersection.");
        }
    }

    /**
     * Uses only the first Polygon and the first Polyline child of the root, because
     * Element.element returns the first match, and keeps the polygon open as parsed.
     */
    @AdapterOperation(name = "SegmentLineByPolygon")
    public X4Document doSegmentLineByPolygon(X4Document input) {
        Element root;
        try {
            root = input.getAsDocument().getRootElement();
        }
        catch (DocumentException e) {
            return abortError(MESSAGE_NOT_VALID_INPUT_XML, e);
        }

        Element polygonElement = root.element(POLYGON);
        Element polylineElement = root.element(POLYLINE);

        if (polygonElement == null) {
            return abortWarn("No " + POLYGON + " defined.");
        }

        if (polylineElement == null) {
            return abortWarn("No " + POLYLINE + " defined.");
        }

        List<Coordinate> openPolygon = Format.parse(DOM4jUtils.elements(polygonElement));
        List<Coordinate> polyline = Format.parse(DOM4jUtils.elements(polylineElement));

        // A polygon needs three points to enclose an area, and a polyline needs two points to form
        // a segment.
        if (openPolygon.size() < 3) {
            return abortWarn(POLYGON + " has less than 3 point.");
        }

        if (polyline.size() < 2) {
            return abortWarn(POLYLINE + " has less than 2 point.");
        }

        LineSegmenter segmenter = new LineSegmenter(polyline, openPolygon, LineSegmenter.IOE.Inside);

        // The result holds both inputs, the segmenter's final polyline and polygon, and then one
        // element per LineSegmenter.IOE constant, each with a Part child for every piece.
        Document doc = DocumentHelper.createDocument();
        Element outRoot = doc.addElement("Result");

        addPolyline(outRoot, "OriginalPolyline", polyline);
        addPolyline(outRoot, "OriginalPolygon", openPolygon);
        addPolyline(outRoot, "FinalPolyline", segmenter.finalPolyline());
        // A copy is taken so that removing the duplicate closing point does not change the list
        // held by the segmenter; this writes FinalPolygon in the same open form as
        // OriginalPolygon.
        List<Coordinate> fpg = new ArrayList<Coordinate>(segmenter.finalPolygon());
        if (fpg.get(0).equals(fpg.get(fpg.size() - 1))) {
            fpg.remove(fpg.size() - 1);
        }
        addPolyline(outRoot, "FinalPolygon", fpg);

        // An element is written for every constant, even when it has no parts, so the output
        // always has the same set of children.
        for (LineSegmenter.IOE ioe : LineSegmenter.IOE.values()) {
            Element ioeElement = outRoot.addElement(ioe.name());

            List<List<Coordinate>> parts = segmenter.getResults().get(ioe);
            for (List<Coordinate> part : parts) {
                addPolyline(ioeElement, "Part", part);
            }
        }

        return X4DocumentFactory.createX4Document(doc);
    }

    /**
     * Appends a child that carries the line's length as an attribute, formatted like LineLength,
     * and holds the points in the configured output format.
     */
    private Element addPolyline(Element base, String name, List<Coordinate> line) {
        Element e = base.addElement(name);
        e.addAttribute("length", numberFormat().format(lengthOfLine(line)));
        for (Element c : config.outputFormat.xmlFromList(line)) {
            e.add(c);
        }
        return e;
    }

    /**
     * Logs the message as a warning, updates the Status through setTimeoutExceed, and returns the
     * message as a UTF-8 text/plain document.
     */
    private X4Document abortWarn(String message) {
        LOGGER.warn(message);
        status.setTimeoutExceed();
        return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), "text/plain");
    }

    /**
     * Logs the cause and marks the Status as an error, then returns the message as a plain-text
     * document.
     */
    private X4Document abortError(String message, Throwable e) {
        LOGGER.error(message, e);
        status.setError();
        return X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), "text/plain");
    }

    /**
     * Tests every segment of a against every segment of b, which is quadratic in the point counts.
     * Points come out ordered by a's segments first and b's second. Segment pairs for which
     * LineSegment.intersect returns null are skipped.
     */
    private List<Coordinate> calculateIntersections(List<Coordinate> a, List<Coordinate> b) {
        List<Coordinate> intersect = new LinkedList<Coordinate>();
        for (int ai = 1; ai < a.size(); ai++) {
            LineSegment aSeg = new LineSegment(a.get(ai - 1), a.get(ai));
            for (int bi = 1; bi < b.size(); bi++) {
                LineSegment bSeg = new LineSegment(b.get(bi - 1), b.get(bi));
                Coordinate i = aSeg.intersect(bSeg);
                if (i != null) {
                    intersect.add(i);
                }
            }
        }
        return intersect;
    }

    /**
     * The setters take strings and fall back to a default value on any parse failure, so a bad
     * setting is logged rather than thrown.
     */
    public static class Configuration {

        /**
         * Decides how every output point list is rendered.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.ARRAY,
                displayName = "outputFormat",
                description = "Output format",
                optional = false,
                defaultValue = "GeoDecimal")
        @AllowedPropertiesValue({@AllowedPropertyValue(displayName = "GeoDecimal", value = "GeoDecimal"),
                @AllowedPropertyValue(displayName = "GeoE5", value = "GeoE5"),
                @AllowedPropertyValue(displayName = "GooglePoint", value = "GooglePoint"),
                @AllowedPropertyValue(displayName = "GoogleLine", value = "GoogleLine")})
        private Format outputFormat = Format.GeoDecimal;

        /**
         * Relative cut-off passed to Simplify.simplifyPercent; the default 0.01 is described as
         * 1%.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.DOUBLE,
                displayName = "percent",
                description = "Relative cut-off factor (default value: 0.01)",
                optional = true,
                defaultValue = "0.01")
        private double percent = 0.01;

        /**
         * Absolute cut-off passed to Simplify.simplifyKilometers; the default 0.01 kilometers is
         * 10 meters.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.DOUBLE,
                displayName = "kilometer",
                description = "Absolute cut-off factor in kilometers (default value: 0.01)",
                optional = true,
                defaultValue = "0.01")
        private double kilometer = 0.01;

        /**
         * Format.valueOf needs the exact, case-sensitive constant name. Null or an unknown name
         * throws, which is caught here and replaced by GeoDecimal.
         */
        public void setOutputFormat(String format) {
            try {
                outputFormat = Format.valueOf(format);
            }
            catch (Exception e) {
                LOGGER.error("Unsupported output format. Falling back to GeoDecimal.", e);
                outputFormat = Format.GeoDecimal;
            }
        }

        public String getOutputFormat() {
            return outputFormat.name();
        }

        /**
         * Any string Double.parseDouble accepts is kept as it is, e.g. "0.05"; null or text that
         * is not a number gives 0.01.
         */
        public void setPercent(String value) {
            try {
                percent = Double.parseDouble(value);
            }
            catch (Exception e) {
                LOGGER.warn("Percent cannot be parsed. Falling back to 0.01 (1%).");
                percent = 0.01;
            }
        }

        public double getPercent() {
            return percent;
        }

        /**
         * Parsed the same way as percent, with the same fallback value of 0.01.
         */
        public void setKilometer(String value) {
            try {
                kilometer = Double.parseDouble(value);
            }
            catch (Exception e) {
                LOGGER.warn("Kilometer cannot be parsed. Falling back to 0.01 (10m).");
                kilometer = 0.01;
            }
        }

        public double getKilometer() {
            return kilometer;
        }
    }
}
