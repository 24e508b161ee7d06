package de.lanritro.integration.adapter.geo.google;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * UrlResourceHelper deals with URL. It seperates a resource URL into it's
 * resource part and it's query part (ignoring it's prologue) and vice versa.
 */
class UrlResourceHelper {

    private static final char PARAMETER_NAME_VALUE_SEPARATOR = '=';
    private static final String RESOURCE_QUERY_SEPARATOR = "?";
    private static final String PARAMETER_SEPARATOR = "&";
    private String location = null;

    /**
     * Values for one name keep insertion order. The order of different names follows HashMap
     * iteration and is not fixed.
     */
    private Map<String, List<String>> params = new HashMap<String, List<String>>();

    /**
     * Constructor.
     */
    public UrlResourceHelper() {
    }

    /**
     * Set the location.
     *
     * @param loc The complete location (uri)
     */
    public void setLocation(String loc) {
        this.location = loc;
    }

    /**
     * add a parameter.
     *
     * @param name Name of parameter
     * @param value Value of parameter
     */
    public void addParameter(String name, String value) {
        if (!params.containsKey(name)) {
            params.put(name, new ArrayList<String>());
        }
        // Duplicates are appended, not replaced. A null value is stored but makes
        // URLEncoder.encode throw when the query is built.
        params.get(name).add(value);
    }

    /**
     * Get the resource part. It's the path element of the actual location.
     *
     * @return The resource path
     */
    public String getResource() {
        return location;
    }

    /**
     * Get the query part.
     *
     * @return The query part of the resource
     */
    public String getQuery() {
        StringBuilder r = new StringBuilder();
        String separator = "";
        if (!params.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                for (String value : entry.getValue()) {
                    r.append(separator);
                    separator = PARAMETER_SEPARATOR;
                    r.append(buildParam(entry.getKey(), value));
                }
            }
        }
        return r.toString();
    }

    // build a single param up
    private String buildParam(String key, String value) {
        try {
            // Form encoding: spaces become "+", "," becomes "%2C" and "|" becomes "%7C".
            return URLEncoder.encode(key, "UTF-8") + PARAMETER_NAME_VALUE_SEPARATOR + URLEncoder.encode(value, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("UTF-8 has to be supported by JVM");
        }
    }

    /**
     * Rebuild the complete path.
     *
     * @return the complete path including the query
     */
    @Override
    public String toString() {
        // The "?" is always appended, so a helper without parameters yields "location?".
        return location + RESOURCE_QUERY_SEPARATOR + getQuery();
    }

    // Replaces location and parameters with those parsed from the given URL
    public void parse(String url) {
        setLocation(null);
        params.clear();
        String[] parts = null;
        // Only the first "?" splits. Any later one stays in the query.
        if (url.indexOf('?') >= 0) {
            // Query means more than one part
            // get two parts, being before and after the ?
            parts = new String[2];
            parts[0] = url.substring(0, url.indexOf('?'));
            parts[1] = url.substring(url.indexOf('?') + 1);
        } else {
            setLocation(url);
        }

        if (parts != null && parts.length > 0) {
            setLocation(parts[0]);
            if (parts.length == 2) {
                // Extract query parts
                String[] paramList = parts[1].split(PARAMETER_SEPARATOR);
                // add parts to query
                for (String s : paramList) {
                    // Only the first "=" splits, and a name without one gets an empty value. Both
                    // are decoded, as getQuery encodes them again.
                    String[] keyValue = s.split(PARAMETER_NAME_VALUE_SEPARATOR + "", 2);
                    if (s.length() > 0) {
                        addParameter(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                                keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                    }
                }
            }
        }
    }

    public Set<String> getParameters() {
        // This is the live key set of the map, so removing a name from it removes its values.
        return params.keySet();
    }

    public List<String> getParamValue(String key) {
        // Returns the live list, or null when the name was never added.
        return params.get(key);
    }
}
