/*
 * Opens a serial device through a native call with the given line settings and exposes the
 * returned file descriptor as an input stream and an output stream that share it.
 */
package com.pax.serialport;

import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortPax {

	private static final String TAG = "SerialPort";

	public FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;

	public SerialPortPax(File device, int baudrate, int dataBits, int parity, int stopBits, int flags) throws SecurityException,
			IOException {
		if (!device.exists()) {
			Log.e(TAG, " file dose not exist");
			throw new IOException("file dose not exist");
		}
		
		// Throws SecurityException when the device is not both readable and writable; no
		// permission change is attempted here.
		if (!(device.canRead() && device.canWrite())) {
			Log.e(TAG, "request read & write permission");

			try {
				if (!(device.canRead() && device.canWrite())) {
					throw new SecurityException();
				}
			} catch(Exception e) {
				e.printStackTrace();
				throw new SecurityException();
			}
		}

		mFd = open(device.getAbsolutePath(), baudrate, dataBits, parity, stopBits);
		// A null descriptor from the native open becomes an IOException with no message.
		if (mFd == null) {
			Log.e(TAG, "native open returns null");
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}
	
	public InputStream getInputStream() {
		return mFileInputStream;
	}
	
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public boolean isFdValid() {
		return (mFd != null && mFd.valid());
	}
	// JNI
	private native static FileDescriptor open(String path, int baudrate, int dataBits, int parity, int stopBits);

	public native void close();

	static {
		// Runs at class initialisation, so the native methods are bound before any constructor
		// runs; a missing library makes class loading fail.
		System.loadLibrary("serialport");
	}
}
