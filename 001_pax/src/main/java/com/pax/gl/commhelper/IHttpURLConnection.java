package com.pax.gl.commhelper;

/**
 * HTTP client over HttpURLConnection.
 */
public interface IHttpURLConnection {
}
