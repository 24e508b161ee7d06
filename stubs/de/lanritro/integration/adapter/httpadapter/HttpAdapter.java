package de.lanritro.integration.adapter.httpadapter;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the integration server's HTTP adapter: a real HTTP GET of the configured URL, whose
 * answer comes back as the document. The status is ok on a 2xx answer and an error otherwise.
 */
public class HttpAdapter implements Adapter {

    private final ConfigurationBean config = new ConfigurationBean();

    private Status status;

    @Override
    public Object getConfigurationBean() {
        return config;
    }

    @Override
    public void init(Status status, long actionId) {
        this.status = status;
    }

    @Override
    public void cleanup() {
        // nothing to free
    }

    /**
     * @param input not read: the request is all in the configuration
     */
    public X4Document doGet(X4Document input) throws IOException {
        String port = config.port == null ? "" : ":" + config.port;
        int pxPort = config.pxPort == null ? -1 : Integer.parseInt(config.pxPort);
        HttpURLConnection connection = send(config.host + port + config.documentName,
                config.pxHost, pxPort, config.pxLogin, config.pxPwd, config.timeout);
        if (connection.getResponseCode() / 100 == 2) {
            status.setOk();
        }
        else {
            status.setError();
        }
        return answer(connection);
    }

    /**
     * Opens a GET of target; the request goes out when its answer is read. With a proxy host, the
     * request goes to the proxy over plain HTTP with target in absolute form on its request line,
     * without a tunnel; a proxy port alone changes nothing.
     */
    public static HttpURLConnection send(String target, String pxHost, int pxPort, String pxLogin, String pxPwd,
            String timeout) throws IOException {
        boolean proxied = pxHost != null && !pxHost.isEmpty();
        URL url = proxied ? new URL("http", pxHost, pxPort, target) : new URL(target);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        if (timeout != null) {
            connection.setConnectTimeout(Integer.parseInt(timeout));
            connection.setReadTimeout(Integer.parseInt(timeout));
        }
        if (proxied && pxLogin != null) {
            String login = pxLogin + ":" + (pxPwd == null ? "" : pxPwd);
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    /**
     * The body of the answer, also of an error answer, as a UTF-8 document.
     */
    public static X4Document answer(HttpURLConnection connection) throws IOException {
        InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String content = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        return X4DocumentFactory.createX4Document(content, StandardCharsets.UTF_8.name(), connection.getContentType());
    }
}
