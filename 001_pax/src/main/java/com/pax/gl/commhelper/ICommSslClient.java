package com.pax.gl.commhelper;

/**
 * SSL client channel.
 */
public interface ICommSslClient extends IComm {
}
