package com.pax.log.java;

import com.pax.log.config.LogConfig;

/**
 * Log config for a plain Java runtime; loggerName names the java.util.logging Logger that prints.
 */
public class JavaLogConfig extends LogConfig {

    public String loggerName;

    public JavaLogConfig() {
        super();
    }
}
