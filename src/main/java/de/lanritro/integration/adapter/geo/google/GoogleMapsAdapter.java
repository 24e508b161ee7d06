package de.lanritro.integration.adapter.geo.google;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.geo.calc.Coordinate;
import de.lanritro.integration.adapter.geo.calc.Format;
import de.lanritro.integration.adapter.httpadapter.ConfigurationBean;
import de.lanritro.integration.adapter.httpadapter.HttpAdapter;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google maps adapter.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Google Maps", category = "Geo Location", description = "Accesses the Google Maps WebService API an retrieves geographical information for an address or coordinate, calculates a route including waypoints, creates an URL to a map image clip, and outputs XML or JSON.", configurationBeanClass = GoogleMapsAdapter.Configuration.class, version = "1.0.0")
public class GoogleMapsAdapter implements Adapter {

    protected final static String ENCODING_UTF_8 = "UTF-8";
    // format of the error fault message
    protected final static String MIME_TYPE_TEXT_PLAIN = "text/plain";
    protected final static String MIME_TYPE_TEXT_XML = "text/xml";
    private static final String GOOGLE_RESPONSE_STATUS_TAG = "status";
    private static final String URL_PARAMETER_CLIENT = "client";
    private static final String URL_PARAMETER_ADDRESS = "address";
    private static final String URL_PARAMETER_LATLNG = "latlng";
    private static final String URL_PARAMETER_SENSOR = "sensor";
    private static final String URL_PARAMETER_ORIGIN = "origin";
    private static final String URL_PARAMETER_DEST = "destination";
    private static final String URL_PARAMETER_WAYPOINTS = "waypoints";
    private static final String URL_PARAMETER_WAYPOINT_SEPARATOR = "|";
    private static final String MAPS_API_ROOT = "/maps/api/";
    static final String MAPS_API_GEOCODE = MAPS_API_ROOT + "geocode/";
    static final String MAPS_API_DIRECTIONS = MAPS_API_ROOT + "directions/";
    private static final String MAPS_GOOGLE_HOST = "maps.google.de";
    public static final Logger LOGGER = LoggerFactory.getLogger(GoogleMapsAdapter.class);
    private static final String PROTOCOL_HTTPS = "https";
    private static final String PROTOCOL_HTTP = "http";

    private final Configuration conf = new Configuration();
    /**
     * Assigned only in init. Every operation reports through it, also from its catch block, so
     * init must run before any operation.
     */
    Status status = null;
    private static final String EMPTY_STRING = "";

    // Status codes returned by the Google Maps API
    static final String GOOGLE_MAPS_OK = "OK";  // indicating the API request was successful.
    static final String GOOGLE_MAPS_ZERO_RESULTS = "ZERO_RESULTS"; // indicating the API request was successful but returned no results. This may occur if the geocoder was passed a non-existent address (or a very remote one) or a latlng in a remote location.
    static final String GOOGLE_MAPS_NOT_FOUND = "NOT_FOUND";    // indicating at least one of the locations specified in the request's origin, destination, or waypoints could not be geocoded.
    static final String GOOGLE_MAPS_MAX_WAYPOINTS_EXCEEDED = "MAX_WAYPOINTS_EXCEEDED"; // indicating that too many waypoints were provided in the request;
    static final String GOOGLE_MAPS_INVALID_REQUEST = "INVALID_REQUEST"; // indicating that the provided request was invalid. Common causes of this status include an invalid parameter or parameter value.
    static final String GOOGLE_MAPS_REQUEST_DENIED = "REQUEST_DENIED"; // indicating the service denied use of the Maps Geocoding API by your application.
    static final String GOOGLE_MAPS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT"; // indicating that you are over your quota
    static final String GOOGLE_MAPS_UNKNOWN_ERROR = "UNKNOWN_ERROR"; // indicating a directions request could not be processed due to a server error. The request may succeed if you try again.


    // JSON
    static final String JSON_STATUS_REGEX = "\"" + GOOGLE_RESPONSE_STATUS_TAG + "\"\\s*:\\s*\"([A-Z,_]+)\"";
    // Input structure tags
    static final String TAG_PATH = "Path";
    static final String TAG_PARAM = "Param";
    static final String NAME_ATTR = "name";
    /**
     * Compiled lazily by getJsonStatusPattern and shared by all instances. Setting it back to null
     * only forces a recompile on next use.
     */
    static Pattern jsonStatusPattern = null;

    /**
     * Creates a Geocode url based on the Address given and optional parameters.
     *
     * @param input the input parameter wrapped in an XDocument object
     */
    @AdapterOperation(name = "Geocode")
    public X4Document doGeocode(X4Document input) {
        X4Document out = null;

        try {
            Element root = input.getAsDocument().getRootElement();
            String geocodeURL = createGeocodeResource(root, "Address");
            out = executeCall(geocodeURL);
        } catch (Exception e) {
            LogHelper.generalError(e);
            // Failures become an error status plus a document holding the exception text, so the
            // operation itself does not throw.
            status.setError();
            out = X4DocumentFactory.createX4Document(e.toString(), ENCODING_UTF_8, null);
        }

        return out;
    }

    /**
     * Creates a ReverseGeocode url based on the LatLng given and optional
     * parameters.
     *
     * @param input the input parameter wrapped in an XDocument object
     */
    @AdapterOperation(name = "ReverseGeocode")
    public X4Document doReverseGeocode(X4Document input) {
        X4Document out = null;

        try {
            Element root = input.getAsDocument().getRootElement();
            String geocodeURL = createGeocodeResource(root, "LatLng");
            out = executeCall(geocodeURL);
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            out = X4DocumentFactory.createX4Document(e.toString(), ENCODING_UTF_8, null);
        }

        return out;
    }

    /**
     * Creates a Directions url for use between origin and destination.
     *
     * @param input the input parameter wrapped in an XDocument object
     */
    @AdapterOperation(name = "GetDirections")
    public X4Document doGetDirections(X4Document input) {
        X4Document out = null;

        try {
            Element root = input.getAsDocument().getRootElement();
            String directionsUrl = createDirectionsResource(root);
            out = executeCall(directionsUrl);
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            out = X4DocumentFactory.createX4Document(e.toString(), ENCODING_UTF_8, null);
        }

        return out;
    }

    /**
     * Creates a map clip url based on the Path and optional parameters.
     *
     * @param input the input parameter wrapped in an XDocument object
     */
    @AdapterOperation(name = "CreateGoogleURL")
    public X4Document doCreateGoogleURL(X4Document input) {
        X4Document out = null;

        try {
            Element root = input.getAsDocument().getRootElement();
            String urlResource = createGooUrl(root);
            Document doc = DocumentHelper.createDocument();
            Element href = doc.addElement("HREF");
            href.addText(urlResource);
            // Only builds the URL and wraps it in an HREF element. No request is sent.
            out = X4DocumentFactory.createX4Document(doc, ENCODING_UTF_8, MIME_TYPE_TEXT_XML);
        } catch (Exception e) {
            LogHelper.generalError(e);
            status.setError();
            out = X4DocumentFactory.createX4Document(e.toString(), ENCODING_UTF_8, MIME_TYPE_TEXT_PLAIN);
        }

        return out;
    }

    /* Return a google maps URL for an api given parameters.
     * Will return signed URL if keys available
     */
    String createGooUrl(Element root) throws Exception {
        String httpProtocol;

        UrlResourceHelper urlHelper = new UrlResourceHelper();
        // Exactly one Path element is required. Its trimmed text becomes the resource location in
        // front of the query.
        if (root.elements(TAG_PATH).size() != 1) {
            throw new IllegalArgumentException("no or multiple Path-tags found");
        }
        Element path = root.element(TAG_PATH);
        urlHelper.setLocation(path.getTextTrim());

        List<Element> paramList = DOM4jUtils.elements(root, TAG_PARAM);

        // Every Param needs a name attribute. Repeated names are all kept, and each one appears in
        // the query.
        for (Element e : paramList) {
            String name = e.attributeValue(NAME_ATTR);
            if (name != null) {
                urlHelper.addParameter(name.trim(), e.getTextTrim());
            } else {
                throw new IllegalArgumentException("no parameter name found");
            }
        }

        // Set the sensor param to 'false' if it wasn't provided
        if (urlHelper.getParamValue(URL_PARAMETER_SENSOR) == null) {
            // Only a missing sensor parameter is defaulted, so a value supplied by the caller
            // wins.
            urlHelper.addParameter(URL_PARAMETER_SENSOR, "false");
        }

        // Signing covers the full resource and query, so all parameters, sensor included, have to
        // be added before this call.
        String urlResource = addClientIDAndSign(urlHelper);

        // Set up the URL from the privateKey parameter
        if (conf.getPrivateKey() != null && conf.getPrivateKey().length() > 0) {
            // If the map is actually signed, use https
            httpProtocol = PROTOCOL_HTTPS;
        } else {
            // Use http otherwise
            httpProtocol = PROTOCOL_HTTP;

        }
        // Uses the same private-key test as addClientIDAndSign, so a signed URL always goes out
        // over https.
        URL outUrl = new URL(httpProtocol, MAPS_GOOGLE_HOST, urlResource);
        return (outUrl.toExternalForm());
    }

    @Override
    public void cleanup() throws AdapterException {
        // Nothing to  do so far
    }

    @Override
    public Object getConfigurationBean() {
        return conf;
    }

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        // Init the only child adapter we'll need
        httpAdapter = new HttpAdapter();
        // The child adapter is created and initialised here with the same status. getHttpAdapter
        // creates one only if this has not run.
        httpAdapter.init(status, actionId);
        this.status = status;
    }

    /**
     * Configures the HttpAdapter with connection details from a URL
     * @param geocode URL to for API access
     */
    private void configureHttpAdapter(URL geocode) {
        if (geocode != null) {

            ConfigurationBean httpBean = (ConfigurationBean) getHttpAdapter().getConfigurationBean();
            String protocol = geocode.getProtocol();
            if (protocol == null || protocol.length() == 0) {
                protocol = PROTOCOL_HTTP;
            }
            if (PROTOCOL_HTTPS.equals(protocol)) {
                // Set before the explicit-port check, so an https URL without a port uses 443. For
                // http the port is left to the HTTP adapter.
                httpBean.setPort("443");
            }
            httpBean.setHost(protocol + "://" + geocode.getHost());
            if (geocode.getPort() != -1) {
                httpBean.setPort("" + geocode.getPort());
            }
            // getFile returns path plus query, so the signed query string is passed on unchanged.
            httpBean.setDocumentName(geocode.getFile());
            httpBean.setTimeout(conf.getTimeout());
            if (conf.getPxHost() != null && conf.getPxHost().trim().length() > 0) {
                httpBean.setPxHost(conf.getPxHost());
            }
            if ((String.valueOf(conf.getPxPort()) != null) && (String.valueOf(conf.getPxPort()).trim().length() > 0)) {
                httpBean.setPxPort(String.valueOf(conf.getPxPort()));
            }
            if (conf.getPxLogin() != null && conf.getPxLogin().trim().length() > 0) {
                httpBean.setPxLogin(conf.getPxLogin());
            }
            if (conf.getPxPwd() != null && conf.getPxPwd().trim().length() > 0) {
                httpBean.setPxPwd(conf.getPxPwd());
            }
        }
    }

    /**
     * Create a Geocoding RESTful API request, using either an address or coordinates
     * @param root root of the XML document
     * @param tag "Address" or "LatLng"
     * @return the resource part of the calling URL, or null if root is null
     * @throws Exception if input contents invalid
     */
    String createGeocodeResource(Element root, String tag) throws Exception {
        // Input should have an "Address" or "LatLng" element, whose contents describe the location to call
        if (!"Address".equals(tag) && !"LatLng".equals(tag)) {
            throw new IllegalArgumentException("unknown tag " + tag);
        }
        String result = null;
        UrlResourceHelper urlHelper = new UrlResourceHelper();
        // The output format name is the last path segment, giving e.g. "/maps/api/geocode/xml".
        urlHelper.setLocation(MAPS_API_GEOCODE + conf.getOutputFormat());

        // A null root yields a null resource instead of an exception.
        if (root != null) {
            // Exactly one Address or LatLng child is required. Its child elements hold the
            // location parts.
            if (root.elements(tag).size() != 1) {
                throw new IllegalArgumentException("Expected exactly one " + tag + " element in input");
            }

            Element addressEl = root.element(tag);
            if (addressEl == null) {
                // This should not happen .. the check on the list above should've spotted it
                throw new IllegalArgumentException("Unexpected error when fetching Address element in input");
            }

            List<Element> addressContents = DOM4jUtils.elements(addressEl);

            // build the location part of the calling URL from the content of the element
            if ("Address".equals(tag)) {
                urlHelper.addParameter(URL_PARAMETER_ADDRESS, addPlus(addressContents));
            } else {
                urlHelper.addParameter(URL_PARAMETER_LATLNG, stripWhitespace(addressContents));
            }

            // Added before signing, so sensor is covered by the signature.
            urlHelper.addParameter(URL_PARAMETER_SENSOR, "false");

            // Complete calling URL by adding client ID if necessary
            result = addClientIDAndSign(urlHelper);
        }

        // Null only when root was null.
        return result;
    }

    /**
     * Create the calling URL for a request to the Directions API (for driving
     * directions between two locations, with optional waypoints)
     *
     * @param root root of the XML document
     * @return the resource part of the calling URL
     * @throws Exception if input file contents invalid
     */
    String createDirectionsResource(Element root) throws Exception {
        // Input should have an Origin and a Destination element, and optional Waypoints element
        String result = null;
        if (root == null) {
            throw new IllegalArgumentException("Empty root element in input");
        }

        if (root.elements("Origin").size() != 1) {
            throw new IllegalArgumentException("Expected exactly one Origin element in input");
        }

        if (root.elements("Destination").size() != 1) {
            throw new IllegalArgumentException("Expected exactly one Destination element in input");
        }

        // Waypoints is optional but may appear at most once. Origin and Destination must appear
        // exactly once, so element() below returns that single match.
        if (root.elements("Waypoints").size() > 1) {
            throw new IllegalArgumentException("Expected at most one Waypoints element in input");
        }

        Element origin = root.element("Origin");
        Element destination = root.element("Destination");
        Element waypoints = root.element("Waypoints");

        // build the calling URL, using origin, destination. and waypoints if specified

        UrlResourceHelper urlHelper = new UrlResourceHelper();
        urlHelper.setLocation(MAPS_API_DIRECTIONS + conf.getOutputFormat());

        urlHelper.addParameter(URL_PARAMETER_ORIGIN, convertLocation(origin));
        urlHelper.addParameter(URL_PARAMETER_DEST, convertLocation(destination));

        // Each child of Waypoints is one stop. Stops are joined with "|", which is then encoded,
        // e.g. "A|B" is sent as "A%7CB".
        if (waypoints != null) {
            // Join up the waypoints within a single element, separated by pipes (|)
            List<Element> waypointList = DOM4jUtils.elements(waypoints);
            StringBuilder waypointString = new StringBuilder();
            boolean firstWayPoint = true;
            for (Element e : waypointList) {
                if (!firstWayPoint) {
                    waypointString.append(URL_PARAMETER_WAYPOINT_SEPARATOR);
                } else {
                    firstWayPoint = false;
                }
                waypointString.append(convertLocation(e));
            }
            // An empty Waypoints element still adds an empty waypoints parameter.
            urlHelper.addParameter(URL_PARAMETER_WAYPOINTS, waypointString.toString());
        }

        // Complete calling URL by adding client ID if necessary
        urlHelper.addParameter(URL_PARAMETER_SENSOR, "false");
        result = addClientIDAndSign(urlHelper);
        return result;
    }

    /**
     * Utility method - Convert an element assumed to be containing a location
     * into calling parameters. If it contains an Address element, the address
     * contents are joined; otherwise its children are parsed as coordinates
     * and the first one is written as "lat,lng".
     *
     * @param e element containing the location
     * @return the location part for the calling URL
     */
    private String convertLocation(Element e) {
        String result = EMPTY_STRING;
        // An Address child takes precedence over coordinates, and only the first Address is used.
        if (e.elements("Address").isEmpty()) {
            // No address element - must be coordinates element
            List<Element> list = DOM4jUtils.elements(e);
            List<Coordinate> coords = Format.parse(list);
            // If no coordinate can be parsed, the location stays empty and the request goes out
            // with an empty value.
            if (!coords.isEmpty()) {
                // Only the first parsed coordinate is used. Double.toString switches to exponent
                // form for small magnitudes, e.g. 0.0001 becomes "1.0E-4".
                String lat = Double.toString(coords.get(0).latitude);
                String lng = Double.toString(coords.get(0).longitude);
                result = lat + ',' + lng;
            }
        } else {
            // Convert address element
            Element address = DOM4jUtils.elements(e, "Address").get(0);
            result = addPlus(DOM4jUtils.elements(address));
        }
        return result;
    }

    /**
     * Execute a calling URL, built from split up parts
     *
     * @param urlResource a Google maps URL
     */
    private X4Document executeCall(String urlResource) throws Exception {
        X4Document output = null;
        // Set up the URL from the privateKey parameter
        String httpProtocol;
        if (conf.getPrivateKey() != null && conf.getPrivateKey().length() > 0) {
            // If the map is actually signed, use https
            httpProtocol = PROTOCOL_HTTPS;
        } else {
            // Use http otherwise
            httpProtocol = PROTOCOL_HTTP;
        }
        // Same https-when-signed rule as createGooUrl. The resource already carries the query and
        // any signature.
        URL geocode = new URL(httpProtocol, MAPS_GOOGLE_HOST, urlResource);
        configureHttpAdapter(geocode);

        // Make the call
        output = getHttpAdapter().doGet(null);

        // Mush the response
        if ((output != null) && (status.getStatus() == 1)) {
            // handle response depending on whether json or xml was asked for
            if (ResponseFormat.xml.name().equals(conf.getOutputFormat())) {
                handleResponseXML(output.getAsDocument());
            } else {
                // Every format other than xml is scanned as JSON text.
                handleResponseJSON(output.getAsString());
            }
        }
        return output;
    }

    /**
     * Handle the XML response from a Google API request in which a status
     * element is returned, and set the adapter status from it.
     *
     * @param doc the response document
     */
    void handleResponseXML(Document doc) {
        String statusText = null;
        // Only direct children of the root named status are considered.
        List<Element> statusList = DOM4jUtils.elements(doc.getRootElement(), GOOGLE_RESPONSE_STATUS_TAG);

        // With several status elements the first one wins. With none the text stays null and the
        // status becomes an error.
        if (statusList.size() > 0) {
            if (statusList.size() > 1) {
                LOGGER.warn("Google response contains more than one status");
            }
            Element statusEl = statusList.get(0);
            statusText = statusEl.getTextTrim();
        }
        setStatus(statusText);
    }

    /**
     * Handle the JSON response from a Google API request in which a status
     * field is returned, and set the adapter status from it.
     *
     * @param doc the response text
     */
    void handleResponseJSON(String doc) {
        String statusText = null;

        // Whitespace around the colon is optional, so '"status" : "OK"' and '"status":"OK"' both
        // yield OK. Without a status field the status becomes an error.
        Matcher matcher = getJsonStatusPattern().matcher(doc);
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                statusText = matcher.group(1);
            }
        }
        setStatus(statusText);
    }

    private Pattern getJsonStatusPattern() {
        // Compile it if it's been cleared
        if (jsonStatusPattern == null) {
            jsonStatusPattern = Pattern.compile(JSON_STATUS_REGEX);
        }
        return jsonStatusPattern;
    }

    private void setStatus(String statusText) {
        if (GOOGLE_MAPS_OK.equals(statusText)) {
            status.setOk();
        } else if (GOOGLE_MAPS_ZERO_RESULTS.equals(statusText)) {
            // ZERO_RESULTS is reported as a timeout-exceeded status, not as ok or error.
            status.setTimeoutExceed();
        } else {
            // Null, unknown text and every other Google status code become an error.
            status.setError();
        }
    }

    /* Add the clientID if it's been set as a parameter and sign the URL if we have
     * an enterprise privateKey
     */
    private String addClientIDAndSign(UrlResourceHelper url) throws Exception {
        String clientID = conf.getClientID();
        String privateKey = conf.getPrivateKey();

        // Add the clientID if functional keys available
        if (privateKey != null && privateKey.length() > 0) {

            // The client ID is sent only together with a private key. A client ID on its own is
            // ignored.
            if (clientID != null && clientID.length() > 0) {
                url.addParameter(URL_PARAMETER_CLIENT, clientID);
            }

            UrlSigner signer = new UrlSigner(privateKey);

            // Signs the resource and query as built so far. Without a private key the URL is
            // returned unsigned.
            return signer.signRequest(url.toString());
        }
        // No keys - No sign!
        return url.toString();
    }

    /* utility method to remove whitespace from an element's content adding ","
     * between if it's a list
     */
    private String stripWhitespace(List<Element> data) {
        // The empty replacement also removes the space after each comma, e.g. "52.5" and "13.4"
        // give "52.5,13.4".
        return convertLocationToURLPart(data, "");

    }

    /* Utility method to join the text of a list of elements, with each
     * whitespace character replaced by a space
     */
    private String addPlus(List<Element> data) {
        // Whitespace becomes plain spaces, which URLEncoder later turns into "+". "Main St" and
        // "Berlin" are sent as "Main+St%2C+Berlin".
        return convertLocationToURLPart(data, " ");
    }

    /* Utility method to convert a list of Element tags into some
     * text joined by comma and where the whitespace between words is replaced by
     * something of your choice
     * e.g. " ", "+" "". Used to build location parts when calling geocoder or
     * directions.
     */
    private String convertLocationToURLPart(List<Element> data, String replacement) {
        String result;
        StringBuilder locationURLPart = new StringBuilder();

        // An empty list gives an empty string.
        if (!data.isEmpty()) {
            int i = 0;

            for (Element el : data) {
                if (i > 0) {
                    locationURLPart.append(", ");
                }
                String elementText = el.getTextTrim();
                locationURLPart.append(elementText);
                i++;
            }
            // Applied after joining, so the ", " separators are rewritten as well.
            result = locationURLPart.toString().replaceAll("\\s", replacement);
        } else {
            result = locationURLPart.toString();
        }
        return result;
    }

    /*
     * Enumeration for output strategy choice to support XML or JSON
     */
    public static enum ResponseFormat {
        xml, json
    }
    private HttpAdapter httpAdapter = null;

    private HttpAdapter getHttpAdapter() {
        // An adapter created here has not had init called on it.
        if (httpAdapter == null) {
            httpAdapter = new HttpAdapter();
        }
        return httpAdapter;
    }

    /**
     * Bean holding the adapters configuration parameters.
     */
    public class Configuration {

        private final static String DEFAULT_TIMEOUT = "20000";  // 20 seconds

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "clientID", description = "Google Client ID for use with Google Maps Premier API", optional = true)
        private String clientID;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "privateKey", description = "Google private key for use with Google Maps Premier API", optional = true)
        private String privateKey;

        @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "outputFormat", description = "Output format for requests (XML or JSON)", optional = false, defaultValue = "xml")
        @AllowedPropertiesValue({
                    @AllowedPropertyValue(displayName = "xml", value = "xml"),
                    @AllowedPropertyValue(displayName = "json", value = "json")})
        private ResponseFormat outputFormat = ResponseFormat.xml;   // default to XML output

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "timeout", description = "Timeout value in milliseconds for HTTP operations", optional = true, defaultValue = DEFAULT_TIMEOUT)
        private String timeout;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "pxHost", description = "Proxy server name", optional = true)
        private String pxHost;

        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "pxPort", description = "HTTP proxy port number", optional = true)
        private int pxPort;

        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "pxLogin", description = "Proxy login", optional = true)
        private String pxLogin;

        @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "pxPwd", description = "Proxy password", optional = true)
        private String pxPwd;

        // Default ctor
        public Configuration() {
            // outputFormat defaults to xml through its field initializer.
            clientID = null;
            privateKey = null;
            timeout = DEFAULT_TIMEOUT;
        }

        public String getOutputFormat() {
            return outputFormat.name();
        }

        public void setOutputFormat(String outputFormat) {
            // valueOf is case-sensitive, so only "xml" and "json" are accepted. Other text throws
            // IllegalArgumentException and null throws NullPointerException.
            this.outputFormat = ResponseFormat.valueOf(outputFormat);
        }

        public String getClientID() {
            return clientID;
        }

        public void setClientID(String clientID) {
            this.clientID = clientID;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public String getTimeout() {
            return timeout;
        }

        public void setTimeout(String timeout) {
            this.timeout = timeout;
        }

        public String getPxHost() {
            return pxHost;
        }

        public void setPxHost(String pxHost) {
            this.pxHost = pxHost;
        }

        public int getPxPort() {
            return pxPort;
        }

        public void setPxPort(String pxPort) {
            // A null or blank value leaves the port unchanged, 0 unless set before. Non-numeric
            // text throws NumberFormatException.
            if (pxPort != null && pxPort.trim().length() > 0) {
                this.pxPort = Integer.parseInt(pxPort);
            }
        }

        public String getPxLogin() {
            return pxLogin;
        }

        public void setPxLogin(String pxLogin) {
            this.pxLogin = pxLogin;
        }

        public String getPxPwd() {
            return pxPwd;
        }

        public void setPxPwd(String pxPwd) {
            this.pxPwd = pxPwd;
        }
    }
}
