package com.pax.gl.commhelper;

/**
 * Serial port channel.
 */
public interface ICommSerialPort extends IComm {
}
