/*
 * Keeps one Bluetooth RFCOMM link to a device given by MAC address and offers it as byte send and
 * receive calls. connect() first bonds the device when secure mode is on and the device is
 * unbonded. It then retries the socket connection until connectTimeout runs out, while a Timer
 * closes a socket that is still stuck connecting. Once connected, a BondReceiver calls
 * disconnect() on link loss or when the adapter turns off. A BtReadThread copies everything from
 * the socket into ringBuffer, which recv() and recvNonBlocking() drain. The public calls share one
 * monitor, and disconnect(), reset() and cancelRecv() raise recvCancelled first so that a recv()
 * holding the monitor can leave its loop.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class BaseComm2 extends BaseComm implements ICommBt {

    private static final String TAG = BaseComm2.class.getSimpleName();

    private Context context;

    private String macAddress;
    /**
     * Resolved from macAddress in connect() and set back to null whenever bonding or the socket
     * connection fails.
     */
    private BluetoothDevice remoteDevice = null;

    // fields for socket
    private UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothSocket socket = null;
    /**
     * Volatile because the connectTimer task reads it on the timer thread to decide whether to
     * close a socket still blocked in connect().
     */
    private volatile boolean socketConnected = false;
    private volatile Timer connectTimer = null;

    private BluetoothAdapter bluetoothAdapter = null;

    private String pin = "0000";

    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Set only after both streams are obtained; connect() uses it with lastConnectedAddress to
     * skip reconnecting to the address already linked.
     */
    private boolean isConnected = false;

    /**
     * Written by disconnect(), reset() and cancelRecv() without holding the monitor, and polled by
     * recv() on every loop pass; volatile so the polling thread sees the change.
     */
    private volatile boolean recvCancelled;

    /**
     * lastConnectedAddress names the open link and connectingAddress the device being connected;
     * BondReceiver reacts to an ACL disconnect only when it matches one of the two.
     */
    private String lastConnectedAddress = null;
    private String connectingAddress = null;

    /**
     * One receiver serves two registrations in turn: bond and pairing broadcasts while bonding,
     * then ACL disconnect and adapter state broadcasts while connected.
     */
    private BroadcastReceiver bondReceiver;
    /**
     * Reset before each bond attempt and signalled by BondReceiver when the bond state reaches
     * BONDED or NONE, which ends the 60-second wait in connect().
     */
    private BondWaiter bondWaiter = new BondWaiter();

    /**
     * When true, connect() bonds an unbonded device and opens a secure RFCOMM socket; when false,
     * bonding is skipped and an insecure socket is used.
     */
    private boolean secure = true;

    /**
     *
     * @param bluetoothIdentifier six byte mac address, seperated with colon
     */
    public BaseComm2(Context context, String bluetoothIdentifier) {
        // Receiver registration and unregistration later go through the application context, so
        // the caller's own context is not kept.
        if (context != null)
            this.context = context.getApplicationContext();
        this.macAddress = bluetoothIdentifier;
    }

    public BaseComm2(Context context, String bluetoothIdentifier, boolean isSecure) {
        this(context, bluetoothIdentifier);
        this.secure = isSecure;
    }

    @Override
    public synchronized void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect");
        // A second connect to the linked address is a no-op; a different address first closes the
        // current link, and a failure there is ignored so the new attempt still runs.
        if (isConnected) {
            if (macAddress.equals(this.lastConnectedAddress)) {
                return;
            }
            GLCommDebug.d(TAG, lastConnectedAddress + "-->" + macAddress + ", close previous link with: "
                    + lastConnectedAddress);
            try {
                disconnect();
            } catch (Exception e) {
                // quietly handle this
                GLCommDebug.d(TAG, "ignoring disconnect exception!");
            }
        }

        try {
            GLCommDebug.d(TAG, "connecting bt mac :" + this.macAddress);
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter throws IOException, which the outer catch turns into
            // disconnect() and CommException(1).
            if (bluetoothAdapter == null) {
                throw new IOException("No bluetooth available!");
            }
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter = null;
                throw new IOException("bluttooth is not enabled!");
            }
            remoteDevice = bluetoothAdapter.getRemoteDevice(macAddress);
            bluetoothAdapter.cancelDiscovery();

            boolean bondResult = true;
            IntentFilter bondFilter = new IntentFilter();
            int MAX_BOND_TRY_COUNTS = 3;
            int tryBondCounts = 0;

            /**
             * 1, add bound receiver 2, try to bound 3, bound successfully or timeout. 4, remove bound
             * receiver
             */
            if ((remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) && secure) {
                if (bondReceiver == null) {
                    bondReceiver = new BondReceiver();
                }
                bondFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                bondFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
                this.context.registerReceiver(bondReceiver, bondFilter); // register
                GLCommDebug.d(TAG, "try bond...");
                // At most three attempts: a createBond failure or exception sleeps one second and
                // retries, while a started bond waits up to 60 seconds, stops on BONDED, and
                // sleeps a second before retrying if the state fell back to NONE.
                while (tryBondCounts++ < MAX_BOND_TRY_COUNTS) {
                    bondWaiter.setResultUnKnown();
                    try {
                        // if failed, just try again
                        bondResult = bondDevice(this.macAddress, pin);
                        if (!bondResult) {
                            SystemClock.sleep(1000);
                            continue;
                        }
                    } catch (Exception e) {
                        GLCommDebug.e(TAG, "BtPair Exception");
                        SystemClock.sleep(1000);
                        continue;
                    }
                    try {
                        GLCommDebug.d(TAG, "waiting for bond result....");
                        bondWaiter.waitForResult(60000, remoteDevice);
                    } catch (InterruptedException e) {
                        GLCommDebug.e(TAG, "waiting for bond interrupted");
                    }

                    if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        break;
                    }
                    if (remoteDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        GLCommDebug.w(TAG, "bt bond none,try again : " + tryBondCounts);
                        SystemClock.sleep(1000);
                    }
                }
                GLCommDebug.d(TAG, "waked up...");
                bondFilter = null;
                // The receiver is unregistered and cleared whatever the outcome, so the
                // registration after the socket connects starts from a new object.
                this.context.unregisterReceiver(bondReceiver); // un-register

                bondReceiver = null;
                if (remoteDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    GLCommDebug.w(TAG, "bt not bonded");
                    bluetoothAdapter = null;
                    remoteDevice = null;
                    throw new IOException("bluetooth not bonded");
                }
                // A freshly made bond is followed by a five-second pause before the socket is
                // opened; devices that were already bonded skip it.
                SystemClock.sleep(5000);
            }

            // Lets BondReceiver match an ACL disconnect for this device while the socket attempts
            // are running.
            connectingAddress = macAddress;

            /**
             * retry the socket connection until connectTimeout expires; when 3 seconds or less remain
             * after a failure, wait out the rest and give up
             */
            int count = 0;
            GLCommDebug.d(TAG, "connectTimeout:" + getConnectTimeout());
            // Armed before the loop so that a socket.connect() still blocked when connectTimeout
            // expires gets closed, throws, and lets the loop finish.
            startConnectTimer();

            long now = System.currentTimeMillis();
            long end = System.currentTimeMillis() + connectTimeout;

            // Retries only while more than 3000 ms remain after a failure. With connectTimeout
            // 20000, a failure at 5000 ms leaves 15000 and retries; a failure at 18000 ms leaves
            // 2000, which is slept through before the loop ends.
            while (now < end) {
                count++;
                if (secure) {
                    try {
                        GLCommDebug.d(TAG, "trying createRfcommSocketToServiceRecord : " + count);
                        socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
                        socket.connect();
                        socketConnected = true;
                        GLCommDebug.d(TAG, "createRfcommSocketToServiceRecord success");
                        break;
                    } catch (Exception e) {
                        GLCommDebug.e(TAG, "createRfcommSocketToServiceRecord connect failed!");
                        socketConnected = false;
                        socket = null;
                        now = System.currentTimeMillis();
                        if (end - now > 0) {
                            if (end - now > 3000) {
                                continue;
                            }
                            SystemClock.sleep(end - now);
                        }
                    }
                } else {
                    try {
                        GLCommDebug.d(TAG, "trying createInsecureRfcommSocketToServiceRecord: " + count);
                        socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                        socket.connect();
                        socketConnected = true;
                        GLCommDebug.d(TAG, "createInsecureRfcommSocketToServiceRecord success");
                        break;
                    } catch (Exception e) {
                        GLCommDebug.e(TAG, "createInsecureRfcommSocketToServiceRecord connect failed!");
                        socketConnected = false;
                        socket = null;
                        now = System.currentTimeMillis();
                        if (end - now > 0) {
                            if (end - now > 3000) {
                                continue;
                            }
                            SystemClock.sleep(end - now);
                        }
                    }
                }
                // Reached after a success or after a failure with 3000 ms or less left, so only
                // the continue statements above repeat the loop.
                break;
            }

            // Stops the timer once the attempts end; after a success its task would find
            // socketConnected true and do nothing.
            if (connectTimer != null) {
                connectTimer.cancel();
                connectTimer = null;
            }

            connectingAddress = null;
            // This CommException is thrown inside the try, so the catch below also runs
            // disconnect() and throws a new CommException(1).
            if (!socketConnected) {
                bluetoothAdapter = null;
                remoteDevice = null;
                throw new CommException(1);
            }

            // Both streams are taken before isConnected becomes true, so send() and recv() pass
            // their checks only with a usable link.
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            isConnected = true;
            lastConnectedAddress = macAddress;

            GLCommDebug.d(TAG, "BT connected.");
            // listen for link loss and adapter state changes
            if (bondReceiver == null) {
                bondReceiver = new BondReceiver();
            }
            IntentFilter disconnectFilter = new IntentFilter();
            disconnectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            disconnectFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            this.context.registerReceiver(bondReceiver, disconnectFilter); // register
            // Starts the reader that fills ringBuffer and waits up to two seconds for it to signal
            // that it has started.
            startReadThread();
        } catch (Exception e) {
            connectingAddress = null;
            GLCommDebug.e(TAG, "BT connect fail...");
            disconnect();
            throw new CommException(1);
        }
    }

    // close the socket if it is still not connected when connectTimeout expires
    public void startConnectTimer() {
        if (connectTimer == null)
            connectTimer = new Timer();

        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (socket != null && !socketConnected) {
                    GLCommDebug.e(TAG, "bt socket connect timeout,socket#close");
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
            }

        }, connectTimeout);
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        if (this.isConnected) {
            return EConnectStatus.CONNECTED;
        } else {
            return EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void disconnect() throws CommException {
        GLCommDebug.d(TAG, ">>>disconnect");
        // Raised before taking the monitor: a running recv() holds it, sees the flag on its next
        // pass, throws and releases the monitor so this block can proceed.
        recvCancelled = true;
        synchronized (this) {
            try {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.cancelDiscovery();
                }
                if (socket != null) {
                    // Closing the socket also makes the blocked read in BtReadThread fail, which
                    // ends that thread.
                    socket.close();
                    socket = null;
                    GLCommDebug.d(TAG, "bt closed");
                }

                if (bondReceiver != null) {
                    this.context.unregisterReceiver(bondReceiver);
                    bondReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new CommException(4);
            } finally {
                inputStream = null;
                outputStream = null;
                isConnected = false;
                lastConnectedAddress = null;
                bondReceiver = null;
                bluetoothAdapter = null;

                GLCommDebug.d(TAG, "close finally");
            }
        }
    }

    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");
        // Fails with code 2 when there is no link; null or empty data returns without writing, and
        // a write error also becomes code 2.
        if (!isConnected || outputStream == null) {
            GLCommDebug.w(TAG, "not connected");
            throw new CommException(2);
        }

        if (data == null || data.length == 0) {
            GLCommDebug.d(TAG, "no data, noting to do");
            return;
        }
        try {
            outputStream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(2);
        }
    }

    @Override
    public synchronized byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>recv, expLen=" + expLen);
        // ringBuffer is null when the reader has failed, because BtReadThread clears it on error,
        // so this check ends with code 3.
        if (!isConnected || ringBuffer == null) {
            GLCommDebug.e(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }

        // A non-positive length returns an empty array at once, without waiting or touching the
        // buffer.
        if (expLen <= 0) {
            return new byte[0];
        }

        // Starts a reader only if none exists or the last one recorded readError; otherwise this
        // returns at once.
        startReadThread();

        byte[] buf = new byte[expLen];
        try {
            int totalLen = 0;

            long end = System.currentTimeMillis() + getRecvTimeout();
            // Each call starts uncancelled, so only a cancel raised while this loop runs stops it,
            // with code 7.
            recvCancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    GLCommDebug.w(TAG, "recv terminated! currently recved " + totalLen);
                    throw new CommException(7);
                }

                // Takes at most the bytes still missing and adds whatever count the buffer
                // returns; the deadline, the cancel flag and readError are checked again on every
                // pass.
                int cLen = ringBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                Thread.yield();
                if (readError != null) {
                    throw readError;
                }
            }

            // A timeout is not an error: with expLen 10 and 4 bytes arrived before the deadline, a
            // 4-byte array is returned, and with none an empty array is returned.
            if (totalLen == 0) {
                GLCommDebug.w(TAG, "recv nothing");
            }
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);

            return ret;
        } catch (CommException ce) {
            ce.printStackTrace();
            if (ce.getErrCode() == 7)
                throw ce;
            throw new CommException(3);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d(TAG, ">>>recvNonBlocking");
        if (!isConnected || ringBuffer == null) {
            GLCommDebug.e(TAG, "not connected or recv thread has terminated");
            throw new CommException(3);
        }

        try {
            byte[] buff;
            if (ringBuffer != null) {
                buff = ringBuffer.read();
            } else {
                buff = new byte[0];
            }
            return buff;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommException(3);
        }
    }

    @Override
    public void reset() {
        GLCommDebug.d(TAG, ">>>reset");
        recvCancelled = true;
        synchronized (this) {
            try {
                if (ringBuffer != null)
                    ringBuffer.reset();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }

    /**
     * Returns false when BondHelper.createBond reports failure; exceptions reach connect(), which
     * counts them as a failed attempt.
     */
    private boolean bondDevice(String mac, String pin) throws Exception {
        GLCommDebug.d(TAG, "try to bond to " + mac + " with pin " + pin);
        if (!BondHelper.createBond(remoteDevice.getClass(), remoteDevice)) {
            GLCommDebug.e(TAG, "createBond failed");
            return false;
        }
        return true;
    }

    /**
     * Signals bondWaiter when bonding settles, and calls disconnect() when the linked or
     * connecting device drops its ACL link or when the adapter turns off.
     */
    private class BondReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // BONDING only logs; BONDED and NONE both end the wait, and connect() then reads
                // the bond state itself to decide.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        GLCommDebug.d(TAG, "state bonding");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        GLCommDebug.d(TAG, "state bonded");
                        bondWaiter.setResultKnown();
                        break;
                    case BluetoothDevice.BOND_NONE:
                        GLCommDebug.d(TAG, "state bond_none");
                        bondWaiter.setResultKnown();
                        break;
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                GLCommDebug.d(TAG, "received paring request");
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                GLCommDebug.d(TAG, "bluetootch disconnected broadcast received for " + device.getAddress());
                GLCommDebug.d(TAG, "btLastConnectedAddr is " + lastConnectedAddress
                        + ", btConnectingAddr is " + connectingAddress);
                // Broadcasts for other devices are ignored, so one instance does not close over
                // another device's disconnect.
                if (!device.getAddress().equals(lastConnectedAddress)
                        && !device.getAddress().equals(connectingAddress)) {
                    GLCommDebug.d(TAG, "ignored, i'm " + lastConnectedAddress);
                } else {
                    try {
                        disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                GLCommDebug.d(TAG, "bluetooth state is changed");
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Only STATE_OFF and STATE_TURNING_OFF cause a disconnect; other adapter states
                // are ignored.
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GLCommDebug.e(TAG, "bluetooth is off or is turning off");
                        try {
                            disconnect();
                        } catch (CommException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * readError is set by the reader thread when it stops and checked by recv() on each pass;
     * readyLatch lets startReadThread wait for the new thread to begin.
     */
    private volatile Exception readError = null;
    private BtReadThread readThread = null;
    private ConditionVariable readyLatch;

    /**
     * A recorded readError forgets the dead reader so that a new one is created below.
     */
    private void startReadThread() {
        if (readError != null) {
            readThread = null;
            readError = null;
        }

        if (readThread == null) {
            readyLatch = new ConditionVariable();
            readThread = new BtReadThread();
            readThread.start();
            readyLatch.block(2000L);
        }
    }

    /**
     * Runs until the stream fails, copying each chunk read from inputStream into ringBuffer.
     */
    class BtReadThread extends Thread {

        private byte[] readBuffer = new byte[1024 * 10];

        public BtReadThread() {
            // Each new reader replaces ringBuffer with an empty 10240-byte buffer, so bytes left
            // unread in the old one are dropped.
            ringBuffer = new RingBuffer(10240);
        }

        @Override
        public void run() {
            Looper.prepare();

            try {
                if (readyLatch != null) {
                    readyLatch.open();
                }
                while (true) {
                    // Blocks until data arrives; a negative count means end of stream and is
                    // turned into an IOException so that it ends the thread the same way.
                    int len = inputStream.read(readBuffer);
                    if (len < 0) {
                        throw new IOException("input stream read error: " + len);
                    }
                    ringBuffer.write(readBuffer, len);
                }
            } catch (Exception e) {
                e.printStackTrace();
                readError = e;
                readBuffer = null;
                ringBuffer = null;
            }
        }
    }

    private RingBuffer ringBuffer;

    @Override
    public int getBleWriteTypeSupported() {
        return 0;
    }

    @Override
    public synchronized void setBleWriteType(WriteType writeType) {

    }
}
