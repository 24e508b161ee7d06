package de.lanritro.integration.server.license;

/**
 * Stand-in for the integration server's API: what the server does when an adapter has no licence.
 */
public enum Reaction {
    Log
}
