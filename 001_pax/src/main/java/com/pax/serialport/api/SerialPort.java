package com.pax.serialport.api;

import android.util.Log;

import com.pax.serialport.SerialPortPax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SerialPort is used to connect/disconnect to serial ports, send and receive data.
 */
public class SerialPort {
    private String comPort;                 //  /dev/ttyS0
    private String attr;                    //  115200,8,N,1
    private volatile boolean isRecving = false; //  for cancelRecv()
    private boolean isConnected = false;    //  connected or not

    private static final String TAG = "SerialPort";

    private SerialPortPax mSerialPort;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    private int connectTimeout; //  connect timeout in ms, default is 5000ms
    private int transTimeout;   //  receive timeout in ms, default is 10000ms

    private static final int CONN_TIMEOUT_DEFAULT   = 5000;     //  5s
    private static final int TRANS_TIMEOUT_DEFAULT  = 10000;    //  10s

    private int speed;      //  115200,...
    private int bits;       //  8
    private int parity;     //  N
    private int stop;       //  1

    /**
     * Construct a SerialPort object.
     * comPort is passed in like {@code "/dev/ttyS0"}
     * attr is passed in like {@code "115200,8,N,1"}
     *
     * @param comPort   the name of serial port.
     * @param attr      attribute of serial port, like baudrate, etc.
     */
    public SerialPort(String comPort, String attr) {
        this.comPort = comPort;
        this.attr = attr;

        // These defaults are always overwritten or rejected by parseAttr() in connect(), so
        // they are never used to open the port.
        this.speed = 115200;
        this.bits = 8;
        // Parity is kept as the character code of its letter, not as a number.
        this.parity = 'N';
        this.stop = 1;
        this.connectTimeout = CONN_TIMEOUT_DEFAULT;
        this.transTimeout   = TRANS_TIMEOUT_DEFAULT;

        isConnected = false;
    }

    /**
     * Connect the serial port according to comPort and attr passed in by constructor.
     * @throws SerialPortException  throws if reader connection failed.
     */
    public void connect() throws SerialPortException {
        //  parse attr for speed, bits, parity and stop
        parseAttr(attr);

        try {
            //  open serial port using serial_port lib
            mSerialPort = new SerialPortPax(new File(comPort), speed, bits, parity, stop, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            //  connect successfully
            isConnected = true;
        }
        //  connect failed
        catch (SecurityException e) {
            e.printStackTrace();
            Log.e(TAG, "connect error - SecurityException");
            throw new SerialPortException(1);
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "connect error - IOException");
            throw new SerialPortException(1);
        } catch (Exception e) {
            // Any other failure while opening also reports code 1, with no log.
            throw new SerialPortException(1);
		}
    }

    /**
     * Parse attribute of serial port, like baudrate, etc.
     * attr is passed in like {@code "115200,8,N,1"}
     * @param attr attribute of serial port, like baudrate, etc.
     * @throws SerialPortException  throws if parsing attribute failed.
     */
    private void parseAttr(String attr) throws SerialPortException {
        // A null attr throws NullPointerException. A non-numeric field throws
        // NumberFormatException, and an empty parity field throws StringIndexOutOfBoundsException.
        // None of these are wrapped in SerialPortException. For example, "115200,8,N,1" gives
        // speed 115200, bits 8, parity 'N' (78) and stop 1.
        String[] fields = attr.split(",");
        //	check attr format
        if (fields.length == 4) {
            speed = Integer.parseInt(fields[0].trim());
            bits  = Integer.parseInt(fields[1].trim());
            parity = fields[2].trim().charAt(0);
            stop  = Integer.parseInt(fields[3].trim());
            return;
        }
        //  attr format error
        Log.e(TAG, "connect error - attr error : " + attr);
        // Any field count other than 4 ends here, before the port is opened.
        throw new SerialPortException(9);
    }

    /**
     * Disconnect serial port.
     */
    public void disconnect() {
        //	clear connected flag
        isConnected = false;
        // Clearing this makes a recv() loop running on another thread stop with an exception on
        // its next pass.
        isRecving = false;

        //	release SerialPort
        if (mSerialPort != null) {
            try {
                mSerialPort.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fields are nulled even if close() failed, so later send() and recv() calls throw
        // rather than use a closed port.
        mSerialPort = null;

        //	release OutputStream
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mOutputStream = null;

        //	release InputStream
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mInputStream = null;
    }

    /**
     * Send data via serial port.
     * @param sendData 	the data to be sent, MUST be PURE data.
     * @throws SerialPortException  throws if failed to send data via serial port.
     */
    public void send(byte[] sendData) throws SerialPortException {
        if (mOutputStream == null || mSerialPort == null) {
            throw new SerialPortException(2);
        }

        try {
            if (!mSerialPort.isFdValid()) {
                Log.e(TAG, "send error - fd is not valid");
                throw new SerialPortException(2);
            }
        }catch(Exception e){
            e.printStackTrace();
            throw new SerialPortException(2);
        }
        
        try {
            mOutputStream.write(sendData);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SerialPortException(2);
        }
    }

    /**
     * Receive data via serial port.
     * @param expectedLen   expected length of data
     * @return              received data
     * @throws SerialPortException  throws if failed to receive data via serial port.
     */
    public byte[] recv(int expectedLen) throws SerialPortException {
        //	make sure InputStream is created
        if (mInputStream == null || mSerialPort == null) {
            throw new SerialPortException(3);
        }

        //	prepare revDat to save data
        byte[] revDat = new byte[expectedLen];
        int reallyLen = 0;		//	length received
        int availableLen = 0;	//	length available

        // This is set on entry, so a cancelRecv() made before recv() starts has no effect. Only a
        // cancel made during the loop stops it.
        isRecving = true;
        //	set time of MS_TIMEOUT to avoid死等
        long endTime = System.currentTimeMillis() + transTimeout;
        // Ends when expectedLen bytes are collected or transTimeout has passed. The deadline is
        // fixed on entry, so setTransTimeout() during a recv() does not affect it.
        while (reallyLen < expectedLen && System.currentTimeMillis() < endTime) {
            try {
                //	shound be cancelled outside the looper
                if (!isRecving) {
                    Log.e(TAG, "recv terminated! currently recved " + reallyLen);
                    throw new SerialPortException(7);
                }

                //	make sure InputStream is filled
                if (mInputStream == null || mSerialPort == null) {
                    throw new SerialPortException(3);
                }

                if (!mSerialPort.isFdValid()) {
                    Log.e(TAG, "recv error - fd is not valid");
                    throw new SerialPortException(3);
                }

                availableLen = mInputStream.available();
                if (availableLen <= 0) {
                    // Going back to the loop condition re-checks the deadline and the cancel flag
                    // on every pass. There is no sleep between polls.
                    continue;
                }
                // read() may return fewer bytes than asked, so the offset advances by what arrived
                // and the next pass asks only for the remainder.
                reallyLen += mInputStream.read(revDat, reallyLen, expectedLen - reallyLen);
            } catch (SerialPortException e) {
                // A cancel (7) and the checks above (3) reach the caller with their own code.
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "recv Exception");
                throw new SerialPortException(3);
            }
        }
        isRecving = false;

        //	return data
        if (reallyLen == expectedLen) {
            return revDat;
        }
        else if (reallyLen > 0 && reallyLen < expectedLen) {
            //  not enough data
            Log.w(TAG, "recv not enough data");
            byte[] temp = new byte[reallyLen];
            System.arraycopy(revDat, 0, temp, 0, reallyLen);
            return temp;
        }
        else if (reallyLen == 0) {
            //  timeout
            return new byte[0];
        }
        else {
            //  nothing we can do, just return empty data
            return new byte[0];
        }
    }

    /**
     * Indicate whether reader is connected.
     * @return TRUE if reader is connected.
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Get connection timeout settings in millisecond
     * @return connection timeout
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Get transmission timeout settings in millisecond
     * @return transmission timeout;
     */
    public int getTransTimeout() {
        return transTimeout;
    }


    /**
     * Cancel receiving data via serial port.
     */
    public void cancelRecv() {
        isRecving = false;
    }

    /**
     * Reset serial port, call it before receiving data, in case of bad data left in buffer.
     */
    public void reset() {
        // This also cancels a recv() in progress.
        isRecving = false;
        int availableLen = 0;
        if (mInputStream != null) {
            try {
                //	clear buffer first
                availableLen = mInputStream.available();
                if (availableLen != 0) {
                    // This discards only the bytes reported available at this moment. Data
                    // arriving after the check stays in the buffer.
                    mInputStream.skip(availableLen);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Set connection timeout in millisecond
     * @param connectTimeout timeout value, in millisecond
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Set transmission timeout in millisecond
     * @param transTimeout timeout value, in millisecond
     */
    public void setTransTimeout(int transTimeout) {
        this.transTimeout = transTimeout;
    }

    /**
     * 接收串口消息(非阻塞)
     * @return 消息内容
     * @throws SerialPortException throws if failed to receive data via serial port.
     */
    public byte[] recvNonBlocking() throws SerialPortException {
		//	未连接串口
		if (mInputStream == null || mSerialPort == null) {
			throw new SerialPortException(3);
		}

		try {
            if (!mSerialPort.isFdValid()) {
                Log.e(TAG, "recv error - fd is not valid");
                throw new SerialPortException(3);
            }

            //	先检查是否有可用的字节数
			int availableLen = mInputStream.available();
			if (availableLen <= 0) {
				// An empty array means no data yet, not an error. Errors are thrown as code 3.
				return new byte[0];
			}
			// The buffer is sized to what available() reported, so one call returns at most that
			// many bytes, never waiting for more.
			byte[] revDat = new byte[availableLen];

			//	读取消息
            int retLen = mInputStream.read(revDat, 0, availableLen);

            //  return data
            if (retLen == availableLen) {
                return revDat;
            }
            else if (retLen > 0 && retLen < availableLen) {
                //  not enough data
                Log.w(TAG, "retLen != availableLen");
                byte[] temp = new byte[retLen];
                System.arraycopy(revDat, 0, temp, 0, retLen);
                return temp;
            }
            else {
                //  nothing we can do, just return empty data
                return new byte[0];
            }

		} catch (Exception e) {
			e.printStackTrace();
            //  出错时发出错误信号
            Log.e(TAG, "mInputStream.read Exception");
            throw new SerialPortException(3);
        }
    }
}
