package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's API: the status code an operation leaves for the server.
 * 1 is ok, -1 an error, -2 a timeout exceeded; an HTTP adapter may set any code.
 */
public class Status {
    private int status;

    public void setOk() {
        status = 1;
    }

    public void setError() {
        status = -1;
    }

    public void setTimeoutExceed() {
        status = -2;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
