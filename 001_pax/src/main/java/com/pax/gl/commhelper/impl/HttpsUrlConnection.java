/*
 * Provides the IHttpsURLConnection implementation, built from a Context and an ISslKeyStore of
 * trusted certificates; it has no fields.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsURLConnection;
import com.pax.gl.commhelper.ISslKeyStore;

/**
 * HTTPS client based on HttpsURLConnection.
 */
class HttpsUrlConnection implements IHttpsURLConnection {

    public HttpsUrlConnection(Context context, ISslKeyStore keyStore) {
    }
}
