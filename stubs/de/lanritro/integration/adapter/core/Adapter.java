package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's API: what the server calls on every adapter. The server
 * fills the configuration bean, calls init, then the operations, then cleanup.
 */
public interface Adapter {
    Object getConfigurationBean();

    void init(Status status, long actionId) throws AdapterException;

    void cleanup() throws AdapterException;
}
