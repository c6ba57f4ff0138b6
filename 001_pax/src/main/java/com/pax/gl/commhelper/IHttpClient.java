package com.pax.gl.commhelper;

/**
 * HTTP client.
 */
public interface IHttpClient {
}
