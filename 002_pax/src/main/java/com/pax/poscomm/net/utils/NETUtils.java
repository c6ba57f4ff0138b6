/*
 * Helpers for the network channels: one maps an exception to a result code, and the other rebuilds
 * a raw HTTP/1.1 response as bytes from an OkHttp Response.
 */
package com.pax.poscomm.net.utils;

import android.support.annotation.Keep;

import com.pax.poscomm.constant.CommConst;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Response;

@Keep
public class NETUtils {
    private static final String HTTP_HEAD = "HTTP/1.1 ";
    private static final String HTTP_SPLIT = "\r\n\r\n";

    public static int getFriendlyErrorCode(Exception e, int original) {
        String ex = e.toString();
        // The match is on the exception's text, so java.net.SocketTimeoutException: Read timed out
        // yields -12. Any exception without either phrase keeps the caller's code.
        if (ex.contains("TimeoutException") || ex.contains("timed out")) {
            return -12;

        }
        return original;
    }

    public static byte[] getBufferFromOkHttpResponse(Response response) throws IOException {
        StringBuilder headBuffer = new StringBuilder();
        headBuffer.append(HTTP_HEAD).append(response.code()).append(" ").append(response.message());
        Headers headers = response.headers();
        int size = headers.size();
        for (int i = 0; i < size; i++) {
            // Header lines are joined with a bare newline, while the head ends with a blank CRLF
            // line before the body.
            headBuffer.append("\n").append(headers.name(i)).append(": ").append(headers.value(i));
        }
        headBuffer.append(HTTP_SPLIT);
        // string() reads the whole body into memory and consumes it, so the body cannot be read
        // again afterwards.
        headBuffer.append(response.body().string());
        return headBuffer.toString().getBytes(CommConst.BYTE_TO_STRING_CHARSET);
    }
}
