/*
 * Provides the IHttpURLConnection implementation, built from an Android Context; it holds no
 * state.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpURLConnection;

/**
 * HTTP client based on HttpURLConnection.
 */
class HttpUrlConnection implements IHttpURLConnection {

    public HttpUrlConnection(Context context) {
    }
}
