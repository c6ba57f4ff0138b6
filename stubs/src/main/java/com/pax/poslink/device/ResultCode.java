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
    public static final String BUSY = "000103";
    public static final String INVALID_PARAMETER = "000104";
    public static final String NO_CARD = "000400";
    public static final String CARD_REMOVED = "000401";
    public static final String ACCOUNT_MISMATCH = "000402";
    public static final String NO_PENDING_TRANSACTION = "000403";
    public static final String INPUT_ERROR = "000404";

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
            case BUSY: return "TERMINAL BUSY";
            case INVALID_PARAMETER: return "INVALID PARAMETER";
            case NO_CARD: return "NO CARD DATA";
            case CARD_REMOVED: return "CARD REMOVED";
            case ACCOUNT_MISMATCH: return "ACCOUNT MISMATCH";
            case NO_PENDING_TRANSACTION: return "NO PENDING TRANSACTION";
            case INPUT_ERROR: return "INPUT ERROR";
            default: return "ERROR";
        }
    }
}
