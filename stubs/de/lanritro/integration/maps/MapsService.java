package de.lanritro.integration.maps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the Google Maps and Bing Maps web services, which these machines can't reach. It
 * geocodes nothing: it answers from the request it gets, and the adapters reach it through their
 * proxy settings (pxHost, pxPort).
 * <ul>
 * <li>Google, /maps/api/geocode/{xml|json} and /maps/api/directions/{xml|json}: status OK when the
 * location (address or latlng; origin and destination) is given, ZERO_RESULTS when it is empty.</li>
 * <li>Bing, /REST/v1/Locations/... and /REST/v1/Routes/...: 401 without a key, else 200 in the o=
 * format.</li>
 * <li>Anything else: 404.</li>
 * </ul>
 * Each answer holds the path and the query parameters it received.
 */
public final class MapsService {

    private static final Pattern GOOGLE = Pattern.compile("/maps/api/(geocode|directions)/(xml|json)");
    private static final Pattern BING = Pattern.compile("/REST/v1/(Locations|Routes)/.*");

    private MapsService() {
    }

    /**
     * @param args the port to listen on, at 127.0.0.1
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Maps stand-in listening on " + server.getAddress());
    }

    /**
     * @param port the port, or 0 for a free one
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MapsService::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the absolute URL; its path and query are read.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        List<String[]> params = new ArrayList<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.add(new String[] {decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : ""});
            }
        }

        Matcher google = GOOGLE.matcher(path);
        if (google.matches()) {
            boolean located = "geocode".equals(google.group(1))
                    ? !value(params, "address").isEmpty() || !value(params, "latlng").isEmpty()
                    : !value(params, "origin").isEmpty() && !value(params, "destination").isEmpty();
            send(exchange, 200, body(google.group(2), "status", located ? "OK" : "ZERO_RESULTS", path, params));
        }
        else if (BING.matcher(path).matches()) {
            if (value(params, "key").isEmpty()) {
                send(exchange, 401, "Access was denied: no key.");
            }
            else {
                send(exchange, 200, body(value(params, "o"), "statusCode", "200", path, params));
            }
        }
        else {
            send(exchange, 404, "Not found: " + path);
        }
    }

    /**
     * The first value of the parameter, "" when it is not there.
     */
    private static String value(List<String[]> params, String name) {
        for (String[] param : params) {
            if (param[0].equals(name)) {
                return param[1];
            }
        }
        return "";
    }

    /**
     * JSON writes the status first and a comma after it, as {"status": "OK", ...}; anything else is
     * XML with the status as a child of the root.
     */
    private static String body(String format, String statusName, String status, String path, List<String[]> params) {
        if ("json".equals(format)) {
            StringBuilder json = new StringBuilder("{\"").append(statusName).append("\": \"").append(status)
                    .append("\", \"path\": ").append(quote(path)).append(", \"params\": [");
            for (int i = 0; i < params.size(); i++) {
                json.append(i > 0 ? ", " : "").append("{\"name\": ").append(quote(params.get(i)[0]))
                        .append(", \"value\": ").append(quote(params.get(i)[1])).append('}');
            }
            return json.append("]}").toString();
        }
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("Response");
        root.addElement(statusName).setText(status);
        root.addElement("path").setText(path);
        for (String[] param : params) {
            root.addElement("param").addAttribute("name", param[0]).setText(param[1]);
        }
        return doc.asXML();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            }
            else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            }
            else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
