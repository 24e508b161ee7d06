package de.lanritro.integration.adapter.httpadapter;

/**
 * Stand-in for the configuration bean of the integration server's HTTP adapter. All values are
 * text, as the server's settings are.
 */
public class ConfigurationBean {
    String host;
    String port;
    String documentName;
    String timeout;
    String pxHost;
    String pxPort;
    String pxLogin;
    String pxPwd;

    /**
     * @param host scheme and host, as "https://host"
     */
    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * @param documentName path and query
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * @param timeout milliseconds
     */
    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public void setPxHost(String pxHost) {
        this.pxHost = pxHost;
    }

    public void setPxPort(String pxPort) {
        this.pxPort = pxPort;
    }

    public void setPxLogin(String pxLogin) {
        this.pxLogin = pxLogin;
    }

    public void setPxPwd(String pxPwd) {
        this.pxPwd = pxPwd;
    }
}
