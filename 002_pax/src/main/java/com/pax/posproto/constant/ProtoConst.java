/*
 * Collects protocol constants: version strings, ASCII control characters that frame and separate
 * message fields (each also given as a one-character String), a command length limit, packet flags
 * and command codes.
 */
package com.pax.posproto.constant;

import android.support.annotation.Keep;

@Keep
public class ProtoConst {
    public static final String POSLINK_VERSION = "2";
    public static final String CLASSIC_PROTO_VERSION = "1.59";//classic protocol version
    public static final String JSON_PROTO_VERSION = "2.00";//JSON protocol version

    //ASCII character for flow control
    public static final char CH_STX = 0x02;
    public static final char CH_ETX = 0x03;
    public static final char CH_EOT = 0x04;
    public static final char CH_ENQ = 0x05;
    public static final char CH_ACK = 0x06;
    public static final char CH_NAK = 0x15;
    public static final char CH_FS = 0x1C;
    public static final char CH_GS = 0x1D;
    public static final char CH_US = 0x1F;
    //ASCII String for flow control
    public static final String S_STX = "" + CH_STX;
    public static final String S_ETX = "" + CH_ETX;
    public static final String S_EOT = "" + CH_EOT;
    public static final String S_ENQ = "" + CH_ENQ;
    public static final String S_ACK = "" + CH_ACK;
    public static final String S_NAK = "" + CH_NAK;
    public static final String S_FS = "" + CH_FS;
    public static final String S_GS = "" + CH_GS;
    public static final String S_US = "" + CH_US;
    /**
     * The record separator 0x1E has no CH_ char constant, so it is cast inline; as with the
     * others, concatenating it with "" yields a one-character String.
     */
    public static final String S_RS = "" + (char) 0x1E;

    //internal data
    public static final int CMD_LENGTH_LIMIT = 6000;
    /**
     * Packet flags are kept as text, "1" for multiple packets and "0" for a single one.
     */
    public static final String MULTI_PACKETS = "1";
    public static final String SINGLE_PACKET = "0";


    /**
     * Matches the name of ProtoCfg.ProtocolType.PJ.
     */
    public static final String PROTOCOLNAME = "PJ";

    /**
     * Command codes are strings made of a letter followed by two digits; interface fields are
     * implicitly public static final.
     */
    public interface Cmd {
        String CANCEL = "A14";
        String REPORT_STATUS = "A35";
        String GET_PIN_BLOCK = "A28";
        String AUTHORIZE_CARD = "A40";
        String COMPLETE_ONLINE_EMV = "A42";
        String GET_EMV_TLV_DATA = "A46";
        String SET_EMV_TLV_DATA = "A48";

        String INPUT_ACCOUNT_WITH_EMV = "A50";
    }
}
