package com.pax.gl.commhelper;

/**
 * TCP client channel.
 */
public interface ICommTcpClient extends IComm {
}
