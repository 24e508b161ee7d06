package de.lanritro.integration.adapter.core;

/**
 * Stand-in for the integration server's API: the kind of a configuration setting.
 */
public enum AdapterParameterDataType {
    ARRAY, DOUBLE, STRING, INTEGER, PASSWORD
}
