/*
 * Stand-in for the terminal library's management request (replacement). Request classes pack
 * themselves into one of these, and the terminal stand-in reads it; the wrapper's log formatter
 * reads its fields by name.
 */
package com.pax.poslink;

import java.util.Arrays;
import java.util.List;

public class ManageRequest {

    /** The management commands the terminal stand-in knows, by the name ParseTransType takes. */
    private static final List<String> TRANS_TYPES = Arrays.asList("UNKNOWN", "INIT", "CHECKFILE", "UPDATERESOURCE");

    public int TransType;
    public String FileName;
    public String EDCType;
    public String NullPinFlag;
    public String ScannerEntryFlag;
    public String ZipCodePrompt;
    public String MAXAccountLength;
    public String MINAccountLength;
    public String KeySlot;
    public String PinAlgorithm;
    public String TimeOut;

    /** The code of a management command name; 0 for a name the terminal does not know. */
    public int ParseTransType(String name) {
        return Math.max(0, TRANS_TYPES.indexOf(name));
    }
}
