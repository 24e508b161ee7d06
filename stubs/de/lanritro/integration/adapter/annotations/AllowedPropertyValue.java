package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the integration server's API: one value a setting may take.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
    String displayName();

    String value();
}
