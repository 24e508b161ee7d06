package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's API: the failure of an adapter's init or cleanup.
 */
public class AdapterException extends Exception {
    private static final long serialVersionUID = 1L;
}
