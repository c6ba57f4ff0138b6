/*
 * Implements IHttpClient for callers that construct it with a Context.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IHttpClient;

/**
 * HTTP client.
 */
class HttpClient implements IHttpClient {

    public HttpClient(Context context) {
    }
}
