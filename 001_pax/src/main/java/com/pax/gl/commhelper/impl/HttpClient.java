package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;

/**
 * HTTP client.
 */
class HttpClient implements IHttpClient {

    private final Context context;

    public HttpClient(Context context) {
        this.context = context;
    }
}
