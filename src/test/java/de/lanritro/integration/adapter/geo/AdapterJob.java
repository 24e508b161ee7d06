/*
 * Test helper that runs one named adapter operation on XML text, with key=value settings given as
 * strings. It keeps the status filled in during the run and the output text, so a test needs only
 * one constructor call.
 */
package de.lanritro.integration.adapter.geo;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

/**
 * Runs one operation of an adapter on XML text, as the runner joins them.
 */
public final class AdapterJob {
    /**
     * Status codes the tests compare with status.getStatus(); the adapter tests expect -2 for
     * warnings such as zero results or too few points.
     */
    public static final int OK = 1;
    public static final int ERROR = -1;
    public static final int TIMEOUT_EXCEEDED = -2;

    public final Status status = new Status();
    public final String output;

    public AdapterJob(Class<? extends Adapter> type, String operation, String input, String... settings)
            throws Exception {
        Adapter adapter = AdapterRunner.create(type, settings);
        output = AdapterRunner.run(adapter, status, operation,
                X4DocumentFactory.createX4Document(input, "UTF-8", "text/xml")).getAsString();
    }
}
