/*
 * Tests of the Bing Maps adapter against the local MapsService stub. The run helper passes the
 * stub's host and port and the bingMapsKey setting. assertAnswer checks an OK status and the path
 * and parameters the stub sends back, which for these requests end with the key and o=xml.
 */
package de.lanritro.integration.adapter.geo.microsoft;

import static de.lanritro.integration.adapter.geo.AdapterJob.ERROR;
import static de.lanritro.integration.adapter.geo.AdapterJob.OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.lanritro.integration.adapter.geo.AdapterJob;
import de.lanritro.integration.maps.MapsService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BingMapsAdapterTest {

    private static HttpServer maps;

    @BeforeAll
    static void startMaps() throws Exception {
        maps = MapsService.start(0);
    }

    @AfterAll
    static void stopMaps() {
        maps.stop(0);
    }

    private static AdapterJob run(String operation, String input, String key) throws Exception {
        return new AdapterJob(BingMapsAdapter.class, operation, input, "pxHost=localhost",
                "pxPort=" + maps.getAddress().getPort(), "bingMapsKey=" + key);
    }

    private static void assertAnswer(AdapterJob job, String path, String params) {
        assertEquals(OK, job.status.getStatus());
        // The expected parameters are matched as one contiguous string right after the path, so
        // their order matters: the operation's parameters first, then key and o.
        assertTrue(job.output.contains("<statusCode>200</statusCode><path>" + path + "</path>" + params
                + "<param name=\"key\">k1</param><param name=\"o\">xml</param>"), job.output);
    }

    @Test
    void geocodeAddress() throws Exception {
        AdapterJob job = run("Geocode", "<G><Address><Street>Unter den Linden 1</Street><ZIP>10117</ZIP><City>Berlin</City>"
                + "<Country>DE</Country></Address></G>", "k1");
        // Each address field becomes its own query parameter.
        assertAnswer(job, "/REST/v1/Locations/", "<param name=\"addressLine\">Unter den Linden 1</param>"
                + "<param name=\"postalCode\">10117</param><param name=\"locality\">Berlin</param>"
                + "<param name=\"countryRegion\">DE</param>");
    }

    @Test
    void geocodeLocation() throws Exception {
        AdapterJob job = run("Geocode", "<G><Address><Location>Brandenburg Gate</Location><City>Berlin</City></Address></G>", "k1");
        // With a Location element present, it and the city are joined with a comma into a single q
        // parameter, and no separate address parameters follow the path.
        assertAnswer(job, "/REST/v1/Locations/", "<param name=\"q\">Brandenburg Gate,Berlin</param>");
    }

    @Test
    void reverseGeocode() throws Exception {
        AdapterJob job = run("ReverseGeocode", "<R><LatLng><data>52.5 , 13.4</data></LatLng></R>", "k1");
        // Latitude and longitude come from one comma-separated data element; the spaces around the
        // comma are dropped and the pair goes into the path, with no query parameters of its own.
        assertAnswer(job, "/REST/v1/Locations/52.5,13.4", "");
    }

    @Test
    void getDirections() throws Exception {
        AdapterJob job = run("GetDirections", "<D><Origin><Address><City>Berlin</City></Address></Origin><Waypoints>"
                + "<Waypoint><GeoDecimal><Latitude>51.3</Latitude><Longitude>12.4</Longitude></GeoDecimal></Waypoint>"
                + "</Waypoints><Destination><Address><City>Munich</City><Country>DE</Country></Address></Destination></D>", "k1");
        // Origin, waypoints and destination are numbered wp.1 to wp.3 in order, and the fields of
        // an address are joined with a comma, as in Munich,DE.
        assertAnswer(job, "/REST/v1/Routes/", "<param name=\"wp.1\">Berlin</param><param name=\"wp.2\">51.3,12.4</param>"
                + "<param name=\"wp.3\">Munich,DE</param>");
    }

    @Test
    void createBingUrl() throws Exception {
        AdapterJob job = run("CreateBingURL", "<U><Path>//Imagery/Map/Road</Path><Param name='zoomLevel'>12</Param>"
                + "<Param name='mapSize'>400 300</Param></U>", "k1");
        // The URL has no doubled slash before Imagery, the space in mapSize becomes +, and key and
        // o come after the given parameters.
        assertTrue(job.output.contains("<HREF>https://dev.virtualearth.net/REST/v1/Imagery/Map/Road?zoomLevel=12&amp;mapSize=400+300"
                + "&amp;key=k1&amp;o=xml</HREF>"), job.output);
    }

    @Test
    void emptyKeyIsRefused() throws Exception {
        AdapterJob job = run("Geocode", "<G><Address><City>Berlin</City></Address></G>", "");
        // An empty key gets status -401 rather than ERROR.
        assertEquals(-401, job.status.getStatus());
    }

    @Test
    void geocodeRootWithTwoChildrenIsAnError() throws Exception {
        AdapterJob job = run("Geocode", "<G><Address><City>Berlin</City></Address><Address/></G>", "k1");
        assertEquals(ERROR, job.status.getStatus());
        // The Geocode root must have exactly one child; a second Address gives ERROR with this
        // message.
        assertEquals("java.lang.IllegalArgumentException: Expected exact one child element for <G/>.", job.output);
    }
}
