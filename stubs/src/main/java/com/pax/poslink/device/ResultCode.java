/*
 * Stand-in: the result codes and texts the terminal stand-in answers with. The wrapper's own
 * PosLinkErrors maps the same codes.
 */
package com.pax.poslink.device;

public final class ResultCode {
    public static final String OK = "000000";
    public static final String ABORTED = "000100";
    public static final String TIMEOUT = "000101";
    public static final String NOT_SUPPORTED = "000102";
    public static final String FILE_NOT_FOUND = "000200";
    public static final String STORAGE_FULL = "000201";
    public static final String OUT_OF_PAPER = "000300";

    private ResultCode() {
    }

    /** The text the terminal sends with a code. */
    public static String text(String code) {
        switch (code) {
            case OK: return "OK";
            case ABORTED: return "ABORTED";
            case TIMEOUT: return "TIMEOUT";
            case NOT_SUPPORTED: return "NOT SUPPORTED";
            case FILE_NOT_FOUND: return "FILE NOT FOUND";
            case STORAGE_FULL: return "STORAGE FULL";
            case OUT_OF_PAPER: return "OUT OF PAPER";
            default: return "ERROR";
        }
    }
}
