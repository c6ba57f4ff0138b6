/*
 * Provides the IHttpsClient implementation, built from a Context and an ISslKeyStore; it holds no
 * state.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.ISslKeyStore;

/**
 * HTTPS client.
 */
class HttpsClient implements IHttpsClient {

    public HttpsClient(Context context, ISslKeyStore keyStore) {
    }
}
