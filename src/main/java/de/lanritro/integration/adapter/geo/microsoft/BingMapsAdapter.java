package de.lanritro.integration.adapter.geo.microsoft;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.geo.GeoRequest;
import de.lanritro.integration.adapter.http4.HttpClient4Adapter;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Adapter implementation for reading Microsoft Bing Maps data.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Bing Maps", category = "Geo Location", description = "Accesses the Bing Maps V1 WebService API an retrieves geographical information for an address or coordinate, calculates a route including waypoints, and outputs XML or JSON.", configurationBeanClass = BingMapsAdapter.Configuration.class, version = "1.0.0")
public class BingMapsAdapter implements Adapter {

  /**
   * Each path ends with "/" so that segments can be appended directly.
   */
  private static final String BASE_PATH = "/REST/v1/";
  private static final String BASE_LOCATION_PATH = BASE_PATH + "Locations/";
  private static final String BASE_ROUTES_PATH = BASE_PATH + "Routes/";

  private static final String COMMA_DELIMITER = ",";

  private static final String PROTOCOL = "https";
  private static final String HOST = "dev.virtualearth.net";
  private static final String DEFAULT_TIMEOUT = "20000";

  /**
   * The configuration bean for the bing adapter implementation.
   */
  @SuppressWarnings("PMD.FieldNamingConventions")
  public class Configuration {

    /** To use the Bing Maps API a key is needed. */
    @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "bingMapsKey", description = "Key for using the Bing Maps API", optional = false)
    private String bingMapsKey = null;

    /** The output of the webservice requests. May be json or xml. */
    @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, displayName = "outputFormat", description = "Define the output format for requests", optional = false, defaultValue = "xml")
    @AllowedPropertiesValue({
      @AllowedPropertyValue(displayName = "xml", value = "xml"),
      @AllowedPropertyValue(displayName = "json", value = "json")})
    private String outputFormat;

    /** Timeout to establish a connection in milliseconds. */
    @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "timeout", description = "Timeout to establish a connection in milliseconds", optional = false, defaultValue = DEFAULT_TIMEOUT)
    private String timeout = DEFAULT_TIMEOUT;

    /** IP address or host name of a proxy server */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "pxHost", description = "IP address or host name of a proxy server", optional = true)
    private String pxHost;

    /** Port number of the proxy server */
    @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "pxPort", description = "Port number of the proxy server", optional = true)
    private int pxPort;

    /** User name for the proxy server */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "pxLogin", description = "User name for the proxy server", optional = true)
    private String pxLogin;

    /** Password for the proxy server */
    @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "pxPwd", description = "Password for the proxy server", optional = true)
    private String pxPwd;

    /**
     * @return the outputFormat
     * @see Configuration#outputFormat
     */
    public String getOutputFormat() {
      return outputFormat;
    }

    /**
     * @param outputFormat
     *          the outputFormat to set
     * @see Configuration#outputFormat
     */
    public void setOutputFormat(String outputFormat) {
      this.outputFormat = outputFormat;
    }

    /**
     * @return the bingMapsKey
     * @see Configuration#bingMapsKey
     */
    public String getBingMapsKey() {
      return bingMapsKey;
    }

    /**
     * @param privateKey
     *          the bingMapsKey to set
     * @see Configuration#bingMapsKey
     */
    public void setBingMapsKey(String privateKey) {
      this.bingMapsKey = privateKey;
    }

    /**
     * @return the timeout
     * @see Configuration#timeout
     */
    public String getTimeout() {
      return timeout;
    }

    /**
     * @param timeout
     *          the timeout to set
     * @see Configuration#timeout
     */
    public void setTimeout(String timeout) {
      this.timeout = timeout;
    }

    /**
     * @return the pxHost
     * @see Configuration#pxHost
     */
    public String getPxHost() {
      return pxHost;
    }

    /**
     * @param pxHost
     *          the pxHost to set
     * @see Configuration#pxHost
     */
    public void setPxHost(String pxHost) {
      this.pxHost = pxHost;
    }

    /**
     * @return the pxPort
     * @see Configuration#pxPort
     */
    public int getPxPort() {
      return pxPort;
    }

    /**
     * @param pxPort
     *          the pxPort to set
     * @see Configuration#pxPort
     */
    public void setPxPort(int pxPort) {
      this.pxPort = pxPort;
    }

    /**
     * @return the pxLogin
     * @see Configuration#pxLogin
     */
    public String getPxLogin() {
      return pxLogin;
    }

    /**
     * @param pxLogin
     *          the pxLogin to set
     * @see Configuration#pxLogin
     */
    public void setPxLogin(String pxLogin) {
      this.pxLogin = pxLogin;
    }

    /**
     * @return the pxPwd
     * @see Configuration#pxPwd
     */
    public String getPxPwd() {
      return pxPwd;
    }

    /**
     * @param pxPwd
     *          the pxPwd to set
     * @see Configuration#pxPwd
     */
    public void setPxPwd(String pxPwd) {
      this.pxPwd = pxPwd;
    }

    /**
     * Reads the enclosing adapter's configuration bean, not this instance's fields. Key and output
     * format are URL-encoded on their own, and a null key makes URLEncoder throw, which callers
     * turn into an error document.
     */
    public String queryString() {
      StringBuilder result = new StringBuilder();

      result.append("key=").append(encode(config.getBingMapsKey()));
      result.append("&o=").append(encode(config.getOutputFormat()));

      return result.toString();
    }
  }

  /**
   * Configuration bean holding all configuration parameters.
   */
  private Configuration config = new Configuration();

  private HttpClient4Adapter http = new HttpClient4Adapter();

  private Status status;

  /* (non-Javadoc)
   * @see de.lanritro.integration.adapter.core.Adapter#init(de.lanritro.integration.adapter.core.Status, long)
   */
  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
    this.http.init(status, actionId);
    this.http.getConfigurationBean().setProtocol(PROTOCOL);
    this.http.getConfigurationBean().setHost(HOST);
    this.http.getConfigurationBean().setPort(443);
    // These are defaults only. configureHttpAdapter overrides the timeout and proxy settings per
    // operation from this adapter's bean.
    this.http.getConfigurationBean().setConnectTimeout(DEFAULT_TIMEOUT);
  }

  /**
   * Configure HTTP adapter using the values of this adapter's configuration bean.
   */
  private void configureHttpAdapter() {
    // A blank timeout keeps the default set in init. This runs before every operation, so
    // configuration changes take effect on the next call.
    if ((config.getTimeout() != null) && !config.getTimeout().trim().isEmpty()) {
      this.http.getConfigurationBean().setConnectTimeout(config.getTimeout());
    }

    if ((config.getPxHost() != null) && !config.getPxHost().trim().isEmpty()) {
      this.http.getConfigurationBean().setProxyHost(config.getPxHost());
    }

    // String.valueOf of an int is never null or blank, so the proxy port is always handed over,
    // and it is 0 when never set.
    if ((String.valueOf(config.getPxPort()) != null) && !String.valueOf(config.getPxPort()).trim().isEmpty()) {
      this.http.getConfigurationBean().setProxyPort(config.getPxPort());
    }

    if ((config.getPxLogin() != null) && !config.getPxLogin().trim().isEmpty()) {
      this.http.getConfigurationBean().setProxyUsername(config.getPxLogin());
    }

    if ((config.getPxPwd() != null) && !config.getPxPwd().trim().isEmpty()) {
      this.http.getConfigurationBean().setProxyPassword(config.getPxPwd());
    }
  }

  /* (non-Javadoc)
   * @see de.lanritro.integration.adapter.core.Adapter#getConfigurationBean()
   */
  @Override
  public Configuration getConfigurationBean() {
    return this.config;
  }

  /* (non-Javadoc)
   * @see de.lanritro.integration.adapter.core.Adapter#cleanup()
   */
  @Override
  public void cleanup() throws AdapterException {
  }

  @AdapterOperation(name = "Geocode")
  public X4Document doGeocode(X4Document input) {
    return execute(input, this::createGeocodeURL);
  }

  @AdapterOperation(name = "ReverseGeocode")
  public X4Document doReverseGeocode(X4Document input) {
    return execute(input, this::createReverseGeocodeURL);
  }

  @AdapterOperation(name = "GetDirections")
  public X4Document doGetDirections(X4Document input) {
    return execute(input, this::createRoutingURL);
  }

  /**
   * Only builds the URL and sends no request, and the status is left as it was on success.
   */
  @AdapterOperation(name = "CreateBingURL")
  public X4Document doCreateBingURL(X4Document input) {
    try {
      configureHttpAdapter();
      Element root = input.getAsDocument().getRootElement();

      Optional<String> path = getStringValue(root, GeoRequest.TAG_PATH);

      List<Element> parameter = DOM4jUtils.elements(root, GeoRequest.TAG_PARAM);

      StringBuilder url = new StringBuilder()
        .append(PROTOCOL).append("://").append(HOST)
        .append(BASE_PATH);

      if (path.isPresent()) {
        // Leading slashes are stripped so they do not double the slash that ends BASE_PATH.
        // "//Routes/" becomes "Routes/".
        url.append(path.get().replaceFirst("^/*(.*)$", "$1"));
      }

      // A Param without a usable name attribute adds an empty segment. A Param without text adds
      // the bare name. With no Param elements at all, the query begins with "?&".
      String queryString = parameter.stream()
        .map(this::createParameter)
        .collect(Collectors.joining("&"));

      // Key and output format always come last, after the caller's parameters.
      url.append("?").append(queryString).append("&").append(this.getConfigurationBean().queryString());

      Document doc = DocumentHelper.createDocument();
      Element href = doc.addElement("HREF");
      href.addText(url.toString());

      return X4DocumentFactory.createX4Document(doc, StandardCharsets.UTF_8.name(), "application/xml");
    } catch (Throwable e) {
      return createErrorDocument(e);
    }
  }

  private X4Document execute(X4Document input, Consumer<Element> urlCreator) {
    try {
      configureHttpAdapter();
      Element root = input.getAsDocument().getRootElement();
      urlCreator.accept(root);
      // The request target is the path and query that urlCreator just stored on the HTTP bean. The
      // bean must therefore be configured and the URL created before this call.
      X4Document result = this.http.doGet(null);

      // An HTTP 200 with an empty body is reported as a timeout. Any other positive status is
      // negated, so 404 becomes -404; zero or already negative values are left alone.
      if (this.status.getStatus() == 200) {
        if (result.getAsByteArray().length == 0) {
          status.setTimeoutExceed();
        } else {
          status.setOk();
        }
      } else if (this.status.getStatus() > 0) {
        this.status.setStatus(this.status.getStatus() * -1);
      }

      return result;
    } catch (Throwable e) {
      return createErrorDocument(e);
    }
  }

  /**
   * The exception text becomes the document body with no content type, and the status is set to
   * error.
   */
  private X4Document createErrorDocument(Throwable e) {
    LogHelper.generalError(e);
    this.status.setError();
    return X4DocumentFactory.createX4Document(e.toString(), StandardCharsets.UTF_8.name(), null);
  }

  private void assertOneChildElement(Element parent) {
    // dom4j's elements() counts only element children, so text and comments do not count against
    // the limit of one.
    if (parent.elements().size() != 1) {
      throw new IllegalArgumentException("Expected exact one child element for <" + parent.getName() + "/>.");
    }
  }

  private String createParameter(Element e) {
    // The name is trimmed and sent unencoded; the value is trimmed and encoded.
    Optional<Attribute> name = Optional.ofNullable(e.attribute(GeoRequest.ATTRIBUTE_NAME));
    if (name.isPresent() && StringUtils.isNotBlank(name.get().getStringValue())) {

      StringBuilder parameter = new StringBuilder()
        .append(name.get().getStringValue().trim());

      if (StringUtils.isNotBlank(e.getStringValue())) {
        parameter.append("=").append(encode(e.getStringValue().trim()));
      }

      return parameter.toString();
    } else {
      return "";
    }
  }

  /**
   * The root must hold exactly one child, and that child must be <Address/>.
   */
  private void createGeocodeURL(Element root) {
    assertOneChildElement(root);
    Element address = getElementOrThrow(root, GeoRequest.TAG_ADDRESS);

    StringBuilder queryString = new StringBuilder();

    Optional<Element> location = getElement(address, GeoRequest.TAG_LOCATION);

    // With a Location, everything goes into one free-text q parameter. Each piece is encoded
    // separately, so the commas stay literal: Location "Main Station" and City "Berlin" give
    // "q=Main+Station,Berlin".
    if (location.isPresent()) {
      appendToQueryString(queryString, location.get().getStringValue(), "q");
      append(queryString, address, GeoRequest.TAG_STREET, COMMA_DELIMITER);
      append(queryString, address, GeoRequest.TAG_ZIP, COMMA_DELIMITER);
      append(queryString, address, GeoRequest.TAG_CITY, COMMA_DELIMITER);
      append(queryString, address, GeoRequest.TAG_COUNTRY, COMMA_DELIMITER);
    } else {
      appendToQueryString(queryString, address, GeoRequest.TAG_STREET, "addressLine");
      appendToQueryString(queryString, address, GeoRequest.TAG_ZIP, "postalCode");
      appendToQueryString(queryString, address, GeoRequest.TAG_CITY, "locality");
      appendToQueryString(queryString, address, GeoRequest.TAG_COUNTRY, "countryRegion");
    }

    http.getConfigurationBean().setPath(BASE_LOCATION_PATH);
    // If no address child is present, the query starts with "&" followed by the key.
    http.getConfigurationBean().setQuery(queryString.toString() + "&" + this.getConfigurationBean().queryString());
  }

  private void createReverseGeocodeURL(Element root) {
    assertOneChildElement(root);
    Element latLng = getElementOrThrow(root, GeoRequest.TAG_LAT_LNG);

    // Whitespace around the comma is removed before the whole value is encoded, so "52.5 , 13.4"
    // becomes "52.5%2C13.4" in the path. A missing <data/> child makes Optional.get throw, and
    // execute turns that into an error document.
    http.getConfigurationBean().setPath(BASE_LOCATION_PATH + encode(getStringValue(latLng, "data").get().replaceAll("\\s*,\\s*", ",")));
    http.getConfigurationBean().setQuery((this.getConfigurationBean().queryString()));
  }

  /**
   * The routing root is not checked for a single child. Points are numbered from 1 in order:
   * Origin, then each Waypoint in document order, then Destination. One waypoint gives wp.1, wp.2
   * and wp.3.
   */
  private void createRoutingURL(Element routing) {
    LinkedList<Element> routingPoints = new LinkedList<>();
    routingPoints.add(getElementOrThrow(routing, GeoRequest.TAG_ORIGIN));

    Optional<Element> waypoints = getElement(routing, GeoRequest.TAG_WAYPOINTS);
    if (waypoints.isPresent()) {
      DOM4jUtils.elements(waypoints.get(), GeoRequest.TAG_WAYPOINT).forEach(routingPoints::add);
    }

    routingPoints.add(getElementOrThrow(routing, GeoRequest.TAG_DESTINATION));

    // The counter is held in an AtomicInteger because the lambda below cannot change a local int.
    // The sequential stream keeps the numbering in list order.
    AtomicInteger atomicInteger = new AtomicInteger(0);

    String queryString = routingPoints.stream()
      .map(this::waypointFromElement)
      .map(w -> "wp." + atomicInteger.incrementAndGet() + "=" + w)
      .collect(Collectors.joining("&"));

    http.getConfigurationBean().setPath(BASE_ROUTES_PATH);
    http.getConfigurationBean().setQuery(queryString + "&" + this.getConfigurationBean().queryString());
  }

  /**
   * Append text to a query string.
   * 
   * Handles empty strings or string already ending with an ampersand.
   * 
   * @param queryString
   *          The query string
   * @param address
   *          The address element to read the string value from
   * @param tagName
   *          The child element of the address element holding the value to add
   * @param parameterName
   *          The query string parameter name
   */
  private void appendToQueryString(StringBuilder queryString, Element address, String tagName, String parameterName) {
    Optional<String> value = getStringValue(address, tagName);
    if (value.isPresent()) {
      appendToQueryString(queryString, value.get(), parameterName);
    }
  }

  /**
   * Append text to a query string.
   *
   * Handles empty strings or string already ending with an ampersand.
   *
   * @param queryString
   *          The query string
   * @param value
   *          The text to add
   * @param parameterName
   *          The query string parameter name
   */
  private void appendToQueryString(StringBuilder queryString, String value, String parameterName) {
    // "&" is added only when something is already there and does not end with one, so the first
    // parameter has no leading separator.
    if ((queryString.length() > 0) && !queryString.toString().endsWith("&")) {
      queryString.append("&");
    }
    queryString.append(parameterName).append("=").append(encode(value));
  }

  /**
   * Append text to a string builder.
   * 
   * Handles empty strings or string already ending with the delimiter.
   * 
   * @param sb
   *          The string builder
   * @param address
   *          The address element to read the string value from
   * @param tagName
   *          The child element of the address element holding the value to add
   * @param delimiter
   *          The delimiter to use between two string.
   */
  private void append(StringBuilder sb, Element address, String tagName, String delimiter) {
    Optional<String> value = getStringValue(address, tagName);
    if (value.isPresent()) {
      // The delimiter is only added between values, never at the start. A comma inside a value is
      // encoded as %2C, while the delimiter stays literal.
      if ((sb.length() > 0) && !sb.toString().endsWith(delimiter)) {
        sb.append(delimiter);
      }
      sb.append(encode(value.get()));
    }
  }

  private String encode(String value) {
    try {
      return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch cannot be reached.
      throw new AssertionError("UTF-8 has to be a valid encoding.", e);
    }
  }

  /**
   * The element must hold exactly one child, and that child must be an Address or a GeoDecimal.
   */
  private String waypointFromElement(Element element) {
    assertOneChildElement(element);

    Optional<Element> address = Optional.ofNullable(element.element(GeoRequest.TAG_ADDRESS));
    if (address.isPresent()) {
      return waypointFromAddressElement(address.get());
    }

    Optional<Element> geoDecimal = Optional.ofNullable(element.element(GeoRequest.TAG_GEODECIMAL));
    if (geoDecimal.isPresent()) {
      return waypointFromGeoDecimalElement(geoDecimal.get());
    }

    throw new IllegalArgumentException("Element \"" + element.getName() + "\" does neither contain <" + GeoRequest.TAG_ADDRESS + "/> nor <" + GeoRequest.TAG_GEODECIMAL + "/>.");
  }

  /**
   * Location comes last here, unlike in geocoding where it leads. An Address with none of these
   * children yields "", which gives "wp.N=".
   */
  private String waypointFromAddressElement(Element address) {
    StringBuilder sb = new StringBuilder();
    append(sb, address, GeoRequest.TAG_STREET, COMMA_DELIMITER);
    append(sb, address, GeoRequest.TAG_ZIP, COMMA_DELIMITER);
    append(sb, address, GeoRequest.TAG_CITY, COMMA_DELIMITER);
    append(sb, address, GeoRequest.TAG_COUNTRY, COMMA_DELIMITER);
    append(sb, address, GeoRequest.TAG_LOCATION, COMMA_DELIMITER);
    return sb.toString();
  }

  /**
   * Latitude comes before Longitude. "-" and "." survive encoding, so 47.6 and -122.1 give
   * "47.6,-122.1".
   */
  private String waypointFromGeoDecimalElement(Element geoDecimal) {
    StringBuilder sb = new StringBuilder();
    append(sb, geoDecimal, GeoRequest.TAG_LATITUDE, COMMA_DELIMITER);
    append(sb, geoDecimal, GeoRequest.TAG_LONGITUDE, COMMA_DELIMITER);
    return sb.toString();
  }

  /**
   * Get the string value of a child element.
   * 
   * This method trims the string of the value.
   * 
   * @param element
   *          The parent element
   * @param tagName
   *          The tag name of the child
   * @return An optional containing the string value or an empty optional if the child does not exist.
   */
  private Optional<String> getStringValue(Element element, String tagName) {
    // A child that is present but blank yields an Optional holding "", not an empty Optional. Its
    // parameter is still appended, for example "addressLine=".
    return getElement(element, tagName).map(Element::getStringValue).map(String::trim);
  }

  private Optional<Element> getElement(Element element, String tagName) {
    // dom4j returns the first child with this name, so any later duplicates are ignored.
    return Optional.ofNullable(element.element(tagName));
  }

  private Element getElementOrThrow(Element element, String tagName) {
    return getElement(element, tagName)
      .orElseThrow(() -> new IllegalArgumentException("Element <" + element.getName() + "/> does not contain <" + tagName + "/>."));
  }

}
