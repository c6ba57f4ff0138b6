package com.pax.log.config;

/**
 * Where log files go: fileLogPath is the directory, files are named fileNamePrefix plus yyyyMMdd
 * plus .log, or fileNamePrefix plus .log when singleFile is set.
 */
public abstract class LogConfig {

    public String fileLogPath;
    public String fileNamePrefix;
    public boolean singleFile;

    protected LogConfig() {
    }
}
