/*
 * End-to-end tests of the geometry adapter. Each test builds an XML document of GeoDecimal points
 * grouped into Polyline and Polygon elements, runs one operation through AdapterJob with optional
 * settings, and checks an output fragment or the status code. Lengths are in km, with one degree
 * of the equator at 111.319 km. Input that is not XML gives ERROR, while too few lines or points
 * give the TIMEOUT_EXCEEDED code with a message as the whole output.
 */
package de.lanritro.integration.adapter.geo.calc;

import static de.lanritro.integration.adapter.geo.AdapterJob.ERROR;
import static de.lanritro.integration.adapter.geo.AdapterJob.TIMEOUT_EXCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.geo.AdapterJob;

import org.junit.jupiter.api.Test;

class GeoCalculationsAdapterTest {

    /** One degree of the equator, on the adapter's sphere. */
    private static final String DEGREE_KM = "111.319";

    private static String point(String lat, String lon) {
        return "<GeoDecimal><Latitude>" + lat + "</Latitude><Longitude>" + lon + "</Longitude></GeoDecimal>";
    }

    private static AdapterJob run(String operation, String input, String... settings) throws Exception {
        return new AdapterJob(GeoCalculationsAdapter.class, operation, input, settings);
    }

    @Test
    void lineLengthClosesPolygons() throws Exception {
        String line = point("0", "0") + point("0", "1");
        AdapterJob job = run("LineLength", "<Data><Polyline id='a'>" + line + "</Polyline><Polygon>" + line + "</Polygon></Data>");
        // As a polyline the two points measure one degree; as a polygon the closing edge back to
        // the start is counted as well, which gives about twice that.
        assertTrue(job.output.contains("<Length id=\"a\">" + DEGREE_KM + "</Length><Length>222.639</Length>"), job.output);
    }

    @Test
    void boundingBox() throws Exception {
        AdapterJob job = run("BoundingBox", "<Data><Polyline>" + point("52.5", "13.4") + point("48.13743", "11.6") + point("50.9", "6.9")
                + "</Polyline></Data>");
        // Minimum and maximum are taken per axis over all points, so the box mixes points: its
        // south edge comes from the second point and its west edge from the third.
        assertTrue(job.output.contains("<BoundingBox><MinLatitude>48.13743</MinLatitude><MaxLatitude>52.5</MaxLatitude>"
                + "<MinLongitude>6.9</MinLongitude><MaxLongitude>13.4</MaxLongitude></BoundingBox>"), job.output);
    }

    @Test
    void lineConversionToGeoE5() throws Exception {
        // The outputFormat setting chooses the writer; 52.52001 becomes 5252001 in 1e-5 degrees,
        // and the negative longitude keeps its sign.
        AdapterJob job = run("LineConversion", "<Data><Polygon>" + point("52.52001", "-13.405") + "</Polygon></Data>",
                "outputFormat=GeoE5");
        assertTrue(job.output.contains("<Polygon><GeoE5><Latitude>5252001</Latitude><Longitude>-1340500</Longitude></GeoE5></Polygon>"),
                job.output);
    }

    @Test
    void unknownOutputFormatFallsBackToGeoDecimal() throws Exception {
        String line = point("1.5", "2") + point("52.52001", "-13.40567");
        // An unrecognised format name falls back to GeoDecimal, so the output contains the input
        // points with the same text.
        AdapterJob job = run("LineConversion", "<Data><Polyline>" + line + "</Polyline></Data>", "outputFormat=Kml");
        assertTrue(job.output.contains(line), job.output);
    }

    /** The first line bends 0.11 km off its chord, the second 11 km. */
    private static final String BENDS = "<Data><Polyline>" + point("0", "0") + point("0.001", "0.5") + point("0", "1") + "</Polyline>"
            + "<Polyline>" + point("0", "0") + point("0.1", "0.5") + point("0", "1") + "</Polyline></Data>";

    @Test
    void simplificationPercentCutsOffRelativeToSpread() throws Exception {
        // 1% of the 111 km spread is 1.1 km
        assertDropsSmallBend(run("LineSimplificationPercent", BENDS, "percent=0.01"));
    }

    @Test
    void simplificationKilometer() throws Exception {
        // A fixed 1 km tolerance leads to the same result as 1% of the spread: the 0.11 km bend
        // falls under it and the 11 km bend does not.
        assertDropsSmallBend(run("LineSimplificationKilometer", BENDS, "kilometer=1"));
    }

    private static void assertDropsSmallBend(AdapterJob job) {
        // The first line loses its middle point and the second keeps all three; the end points
        // stay in both.
        assertTrue(job.output.contains("<Polyline>" + point("0", "0") + point("0", "1") + "</Polyline><Polyline>"
                + point("0", "0") + point("0.1", "0.5") + point("0", "1") + "</Polyline>"), job.output);
    }

    @Test
    void lineIntersection() throws Exception {
        AdapterJob job = run("LineIntersection", "<Data><Polyline>" + point("0", "0") + point("0", "2") + "</Polyline><Polyline>"
                + point("-1", "1") + point("1", "1") + "</Polyline></Data>");
        // The equator segment from longitude 0 to 2 and the meridian segment at longitude 1 cross
        // at 0,1, which is written as a GeoDecimal point.
        assertTrue(job.output.contains("<Intersection>" + point("0", "1") + "</Intersection>"), job.output);
    }

    @Test
    void segmentLineByPolygon() throws Exception {
        // A 2 by 2 degree square around the origin, crossed along the equator by a line from
        // longitude -2 to 2.
        String square = point("-1", "-1") + point("-1", "1") + point("1", "1") + point("1", "-1");
        AdapterJob job = run("SegmentLineByPolygon", "<Data><Polygon>" + square + "</Polygon><Polyline>" + point("0", "-2")
                + point("0", "2") + "</Polyline></Data>");
        String in = point("0", "-1") + point("0", "1");
        // The crossings at longitude -1 and 1 are inserted into the line, so the inside part runs
        // between them and measures two degrees; each part carries its length in km.
        assertTrue(job.output.contains("<Inside><Part length=\"222.639\">" + in + "</Part></Inside>"), job.output);
        // Outside parts are listed in line order, each one degree long and sharing its boundary
        // point with the inside part.
        assertTrue(job.output.contains("<Outside><Part length=\"" + DEGREE_KM + "\">" + point("0", "-2") + point("0", "-1")
                + "</Part><Part length=\"" + DEGREE_KM + "\">" + point("0", "1") + point("0", "2") + "</Part></Outside>"),
                job.output);
    }

    @Test
    void polylineAlongAnEdgeIsInside() throws Exception {
        String triangle = point("52.4", "13.2") + point("52.6", "13.7") + point("52.3", "13.9");
        AdapterJob job = run("SegmentLineByPolygon", "<Data><Polygon>" + triangle + "</Polygon><Polyline>" + point("52.4", "13.2")
                + point("52.6", "13.7") + point("52.7", "13.7") + "</Polyline></Data>");
        // The first segment lies on a triangle edge and the expected output puts it in Inside; the
        // last 0.1 degree north at longitude 13.7 is outside and measures 11.132 km.
        assertTrue(job.output.contains("<Inside><Part length=\"40.543\">" + point("52.4", "13.2") + point("52.6", "13.7")
                + "</Part></Inside><Outside><Part length=\"11.132\">"), job.output);
    }

    @Test
    void inputThatIsNotXmlIsAnError() throws Exception {
        AdapterJob job = run("LineLength", "Polyline 0,0 0,1");
        assertEquals(ERROR, job.status.getStatus());
        // Text that does not parse as XML gives ERROR, and the fixed message is the whole output.
        assertEquals("Input is not an XML document.", job.output);
    }

    @Test
    void tooFewLinesOrPointsAreWarnings() throws Exception {
        AdapterJob job = run("LineIntersection", "<Data><Polyline>" + point("0", "0") + point("0", "2") + "</Polyline></Data>");
        // Too few inputs are reported with the TIMEOUT_EXCEEDED code rather than ERROR.
        assertEquals(TIMEOUT_EXCEEDED, job.status.getStatus());
        assertEquals("The operation LineIntersection needs 2 polylines/polygons, got: 1", job.output);

        job = run("SegmentLineByPolygon", "<Data><Polygon>" + point("0", "0") + point("0", "2") + "</Polygon><Polyline>" + point("0", "0")
                + point("0", "2") + "</Polyline></Data>");
        assertEquals(TIMEOUT_EXCEEDED, job.status.getStatus());
        assertEquals("Polygon has less than 3 point.", job.output);

        // A valid triangle with no polyline at all is refused as well.
        job = run("SegmentLineByPolygon", "<Data><Polygon>" + point("0", "0") + point("0", "2") + point("2", "2") + "</Polygon></Data>");
        assertEquals(TIMEOUT_EXCEEDED, job.status.getStatus());
        assertEquals("No Polyline defined.", job.output);
    }
}
