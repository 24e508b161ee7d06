/*
 * Tests of the Google Maps adapter against a local MapsService stub that is started once for the
 * class. The run helper puts pxHost and pxPort for that stub ahead of the test's own settings. The
 * stub's answers contain the request path and parameters, so most tests check what the adapter
 * built from its XML input and how the answer's status becomes the job status. UrlResourceHelper
 * and UrlSigner are also tested directly.
 */
package de.lanritro.integration.adapter.geo.google;

import static de.lanritro.integration.adapter.geo.AdapterJob.ERROR;
import static de.lanritro.integration.adapter.geo.AdapterJob.OK;
import static de.lanritro.integration.adapter.geo.AdapterJob.TIMEOUT_EXCEEDED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.geo.AdapterJob;
import de.lanritro.integration.maps.MapsService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GoogleMapsAdapterTest {

    /**
     * URL-safe Base64 private key, used both for the direct signing check and as the privateKey
     * setting.
     */
    private static final String KEY = "vNIXE0xscrmjlyV-12Nj_BvUPaw=";
    /**
     * The Param name has spaces around it, yet the output must contain zoom=12, so names are
     * trimmed.
     */
    private static final String MAP = "<Map><Path>/maps/api/staticmap</Path><Param name=' zoom '>12</Param></Map>";

    private static HttpServer maps;

    @BeforeAll
    static void startMaps() throws Exception {
        // One server serves all tests; run reads its actual port back through getAddress.
        maps = MapsService.start(0);
    }

    @AfterAll
    static void stopMaps() {
        maps.stop(0);
    }

    private static AdapterJob run(String operation, String input, String... settings) throws Exception {
        // The test's settings are copied in after the two fixed entries.
        String[] all = new String[settings.length + 2];
        all[0] = "pxHost=localhost";
        all[1] = "pxPort=" + maps.getAddress().getPort();
        System.arraycopy(settings, 0, all, 2, settings.length);
        return new AdapterJob(GoogleMapsAdapter.class, operation, input, all);
    }

    @Test
    void urlSignerSignsPathAndQuery() throws Exception {
        // The signature is computed over the whole string passed in and appended as a last
        // parameter; the expected value is fixed, so any change in key handling, algorithm or
        // encoding fails here.
        assertEquals("/maps/api/geocode/json?address=New+York&client=clientID&signature=chaRF2hTJKOScPr-RQCEhZbSzIE=",
                new UrlSigner(KEY).signRequest("/maps/api/geocode/json?address=New+York&client=clientID"));
    }

    @Test
    void geocode() throws Exception {
        AdapterJob job = run("Geocode", "<Geocode><Address><Street>Unter den Linden 1</Street><City>Berlin</City></Address></Geocode>");
        assertEquals(OK, job.status.getStatus());
        // Street and City are joined with a comma and space into one address parameter; without an
        // outputFormat setting the xml endpoint is requested.
        assertTrue(job.output.contains("<path>/maps/api/geocode/xml</path><param name=\"address\">Unter den Linden 1, Berlin</param>"),
                job.output);
    }

    @Test
    void reverseGeocode() throws Exception {
        AdapterJob job = run("ReverseGeocode", "<R><LatLng><Lat> 52.5 </Lat><Lng>13.4</Lng></LatLng></R>");
        assertEquals(OK, job.status.getStatus());
        // Whitespace around the latitude is trimmed before both values are joined as latlng.
        assertTrue(job.output.contains("<param name=\"latlng\">52.5,13.4</param>"), job.output);
    }

    @Test
    void getDirections() throws Exception {
        AdapterJob job = run("GetDirections", "<D><Origin><Address><City>Berlin</City></Address></Origin><Waypoints>"
                + "<Waypoint><GeoDecimal><Latitude>51.3</Latitude><Longitude>12.4</Longitude></GeoDecimal></Waypoint>"
                + "<Waypoint><Address><City>Hof</City></Address></Waypoint></Waypoints>"
                + "<Destination><Address><City>Munich</City></Address></Destination></D>");
        assertEquals(OK, job.status.getStatus());
        assertTrue(job.output.contains("<path>/maps/api/directions/xml</path>"), job.output);
        assertTrue(job.output.contains("<param name=\"origin\">Berlin</param>"), job.output);
        assertTrue(job.output.contains("<param name=\"destination\">Munich</param>"), job.output);
        // Waypoints may mix coordinates and addresses, and they are joined with a pipe in document
        // order.
        assertTrue(job.output.contains("<param name=\"waypoints\">51.3,12.4|Hof</param>"), job.output);
    }

    @Test
    void zeroResultsIsTheTimeoutStatus() throws Exception {
        AdapterJob job = run("Geocode", "<Geocode><Address/></Geocode>");
        assertTrue(job.output.contains("<status>ZERO_RESULTS</status>"), job.output);
        // The stub answers an empty address with ZERO_RESULTS; the adapter still returns the
        // answer but reports the TIMEOUT_EXCEEDED code.
        assertEquals(TIMEOUT_EXCEEDED, job.status.getStatus());
    }

    @Test
    void jsonAnswerIsReadThroughItsPattern() throws Exception {
        AdapterJob job = run("Geocode", "<Geocode><Address/></Geocode>", "outputFormat=json");
        // With outputFormat=json the json endpoint is requested and the status is read from the
        // JSON text.
        assertTrue(job.output.startsWith("{\"status\": \"ZERO_RESULTS\", \"path\": \"/maps/api/geocode/json\""), job.output);
        assertEquals(TIMEOUT_EXCEEDED, job.status.getStatus());
    }

    @Test
    void jsonStatusIsReadAtTheEndOfTheAnswer() {
        GoogleMapsAdapter adapter = new GoogleMapsAdapter();
        // handleResponseJSON writes to the adapter's status, so one must be set before calling it
        // directly.
        adapter.status = new Status();
        // The status field follows the results and the text spans several lines.
        adapter.handleResponseJSON("{\n   \"results\" : [],\n   \"status\" : \"ZERO_RESULTS\"\n}\n");
        assertEquals(TIMEOUT_EXCEEDED, adapter.status.getStatus());
    }

    @Test
    void twoAddressesAreAnError() throws Exception {
        AdapterJob job = run("Geocode", "<Geocode><Address/><Address/></Geocode>");
        assertEquals(ERROR, job.status.getStatus());
        // More than one Address gives ERROR, and the exception's toString is the output.
        assertEquals("java.lang.IllegalArgumentException: Expected exactly one Address element in input", job.output);
    }

    @Test
    void createGoogleUrl() throws Exception {
        AdapterJob job = run("CreateGoogleURL", MAP);
        assertTrue(job.output.contains("<HREF>http://maps.google.de/maps/api/staticmap?"), job.output);
        assertTrue(job.output.contains("zoom=12"), job.output);
        // Without a privateKey the URL stays plain http and carries no signature.
        assertTrue(!job.output.contains("signature="), job.output);
    }

    @Test
    void createGoogleUrlSignedWithPrivateKey() throws Exception {
        AdapterJob job = run("CreateGoogleURL", MAP, "privateKey=" + KEY, "clientID=gme-test");
        assertTrue(job.output.contains("<HREF>https://maps.google.de/maps/api/staticmap?"), job.output);
        assertTrue(job.output.contains("client=gme-test"), job.output);
        // With a key and client ID the URL switches to https and gains the client parameter; the
        // signature is 27 URL-safe characters plus one '=', the 28 Base64 characters of a 20-byte
        // HMAC-SHA1, and the & appears as &amp; inside the XML.
        assertTrue(job.output.matches("(?s).*&amp;signature=[\\w-]{27}=</HREF>.*"), job.output);
    }

    @Test
    void parsedUrlKeepsItsValues() {
        UrlResourceHelper url = new UrlResourceHelper();
        url.parse("/maps/api/staticmap?");
        // A path that ends in ? with no parameters is written back unchanged.
        assertEquals("/maps/api/staticmap?", url.toString());
        url.parse("/maps/api/staticmap?sensor&key=&signature=ab%2Bc==&center=New+York%2C+NY");
        assertEquals(Arrays.asList(""), url.getParamValue("sensor"));
        assertEquals(Arrays.asList(""), url.getParamValue("key"));
        assertEquals(Arrays.asList("ab+c=="), url.getParamValue("signature"));
        assertEquals(Arrays.asList("New York, NY"), url.getParamValue("center"));
        // Parameters with no value or an empty value read as an empty string; values are percent-
        // and plus-decoded on read and encoded again by toString.
        assertTrue(url.toString().contains("center=New+York%2C+NY"), url.toString());
    }

    @Test
    void createGoogleUrlNeedsPath() throws Exception {
        AdapterJob job = run("CreateGoogleURL", "<Map><Param name='zoom'>12</Param></Map>");
        assertEquals(ERROR, job.status.getStatus());
        // A Map without a Path element is refused with ERROR.
        assertEquals("java.lang.IllegalArgumentException: no or multiple Path-tags found", job.output);
    }
}
