package com.pax.poscomm.constant;

import android.support.annotation.Keep;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Charsets between the text the protocols build and the bytes on the wire. The framing takes one
 * char per byte and XORs the bytes for the LRC, so both must map each byte 0x00-0xFF to the char of
 * the same value and back.
 */
@Keep
public class CommConst {
    public static final Charset SEND_BYTE_TO_STRING_CHARSET = StandardCharsets.ISO_8859_1;
    public static final Charset BYTE_TO_STRING_CHARSET = StandardCharsets.ISO_8859_1;
}
