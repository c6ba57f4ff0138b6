package com.pax.gl.commhelper;

/**
 * HTTPS client over HttpsURLConnection.
 */
public interface IHttpsURLConnection {
}
