package de.lanritro.integration.adapter.http4;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.httpadapter.HttpAdapter;
import de.lanritro.integration.util.x4documents.X4Document;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Stand-in for the integration server's second HTTP adapter: a real HTTP GET of the configured
 * URL, sent as HttpAdapter sends it. The status is set to the answer's HTTP code.
 */
public class HttpClient4Adapter implements Adapter {

    private final Configuration config = new Configuration();

    private Status status;

    @Override
    public Configuration getConfigurationBean() {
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
        String query = config.query == null ? "" : "?" + config.query;
        HttpURLConnection connection = HttpAdapter.send(config.protocol + "://" + config.host + ":" + config.port
                + config.path + query, config.proxyHost, config.proxyPort, config.proxyUsername, config.proxyPassword,
                config.connectTimeout);
        status.setStatus(connection.getResponseCode());
        return HttpAdapter.answer(connection);
    }

    /**
     * The adapter's settings.
     */
    public static class Configuration {
        String protocol;
        String host;
        int port;
        String path;
        String query;
        String connectTimeout;
        String proxyHost;
        int proxyPort;
        String proxyUsername;
        String proxyPassword;

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        /**
         * @param connectTimeout milliseconds
         */
        public void setConnectTimeout(String connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        public void setProxyHost(String proxyHost) {
            this.proxyHost = proxyHost;
        }

        public void setProxyPort(int proxyPort) {
            this.proxyPort = proxyPort;
        }

        public void setProxyUsername(String proxyUsername) {
            this.proxyUsername = proxyUsername;
        }

        public void setProxyPassword(String proxyPassword) {
            this.proxyPassword = proxyPassword;
        }
    }
}
