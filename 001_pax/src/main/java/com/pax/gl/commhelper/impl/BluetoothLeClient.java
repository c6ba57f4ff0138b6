/*
 * Implements a Bluetooth Low Energy byte-stream transport to one peer device, chosen by address,
 * on top of Android's GATT API. connect bonds with the peer first when needed, then opens a GATT
 * connection and discovers services. It picks one writable characteristic for sending and one
 * notifying characteristic for receiving, negotiates the MTU and turns on notifications. send
 * splits data into MTU-sized writes. Notifications feed a ring buffer that recv and
 * recvNonBlocking drain. Each blocking step sets the shared latch field, starts an asynchronous
 * GATT request and waits until the matching gattCallback method counts the latch down, so only one
 * such wait can be in progress at a time.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.exception.CommException;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * connectGatt with a transport argument and requestMtu are only reached after SDK_INT checks at
 * run time, so the lint API-level warning is suppressed for the class.
 */
@SuppressLint("NewApi")
class BluetoothLeClient extends BaseComm2 {
    private static final String TAG = "BluetoothLeClass";
    /**
     * enableNotifications writes the enable value only to descriptors with this UUID on the
     * receive characteristic.
     */
    private static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private Context context;
    private String deviceAddress;
    /**
     * Only a request: the size actually used comes back through onMtuChanged.
     */
    private final int requestedMtu = 512;
    /**
     * Replaced by every connectGatt call and set to null by disconnect and by a failed
     * auto-connect setup; send checks it for null before writing.
     */
    private BluetoothGatt gatt; //for BLE connection
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * When true, connectInternal returns without waiting, the remaining setup runs on a thread
     * started from onServicesDiscovered, and a dropped link is reopened instead of torn down.
     */
    private boolean autoConnect = false;
    private BluetoothGattCharacteristic sendCharacteristic;
    private BluetoothGattCharacteristic recvCharacteristic;
    private BluetoothDevice device;
    /**
     * Written by onCharacteristicChanged on the GATT callback thread and read by recv,
     * recvNonBlocking and reset; its capacity is 100 * 1024 = 102400 bytes.
     */
    private RingBuffer rxBuffer;
    /**
     * Applied to sendCharacteristic in enableNotifications and in setBleWriteType, so a type
     * chosen before connecting takes effect once the characteristic is found.
     */
    private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    /**
     * Holds the send characteristic's property bits, captured in enableNotifications; until then
     * it is 0, and getBleWriteTypeSupported reports no write types.
     */
    private int characteristicProperties;
    /**
     * Volatile because cancelRecv, reset and disconnect set it without holding the monitor that a
     * running recv holds, and the recv loop must still see the change.
     */
    private volatile boolean recvCancelled;
    /**
     * One-shot gate shared by connectInternal, negotiateMtu, enableNotifications and send. Each
     * creates it before its request, and the matching callback counts it down only while it is
     * non-null, so callbacks that arrive after the field is cleared do nothing.
     */
    private CountDownLatch latch;
    private ICommBt.IBleClientListener listener;
    /**
     * Payload bytes per write in send. The starting value of 20 is the BLE default ATT MTU of 23
     * minus the 3-byte ATT header.
     */
    private int mtu = 20;
    /**
     * Posts listener notifications and bond retries to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of createBond calls in the current bonding round. A non-zero value makes connect
     * return at once, and connect resets it to 0 when its wait ends.
     */
    private AtomicInteger mBondAttempts = new AtomicInteger(0);
    /**
     * Monitor that bondReceiver notifies; init sets it to this, the same object connect waits on.
     */
    private BluetoothLeClient owner;
    /**
     * 14000 ms between bond attempts. connect waits at most 4 * 14000 + 2000 = 58000 ms for
     * bonding.
     */
    private long BOND_RETRY_INTERVAL = 1000 * 14;
    /**
     * Keeps connect from unregistering bondReceiver unless startBonding registered it.
     */
    private volatile boolean receiverRegistered;

    /**
     * Looks up the manager and the adapter. If either is missing the fields stay null, so
     * connectInternal, send, recv and recvNonBlocking throw for the missing adapter.
     */
    private void initBluetooth() {
        // init bluetooth adapter
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            GLCommDebug.e(TAG, "Unable to initialize BluetoothManager.");
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            GLCommDebug.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }
    }

    /**
     * Falls back to 20 bytes unless the peer confirms a larger MTU within 5 s. For example, if the
     * peer answers 247, onMtuChanged stores 244.
     */
    private void negotiateMtu() {
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        GLCommDebug.d(TAG, "currentapiVersion=" + currentapiVersion);
        // Resetting here keeps a value from an earlier connection from carrying over when the
        // request fails or times out.
        mtu = 20;

        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            latch = new CountDownLatch(1);
            GLCommDebug.d(TAG, "requestMtu....");
            // the result arrives asynchronously in onMtuChanged
            boolean result = gatt.requestMtu(requestedMtu);
            if (result) {
                GLCommDebug.d(TAG, "requestMtu success");
                try {
                    // The result of the await is not checked: on timeout mtu simply keeps 20.
                    latch.await(5000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the field makes a late onMtuChanged skip the countDown; it can still
                // change mtu.
                latch = null;
            } else {
                GLCommDebug.w(TAG, "requestMtu fail");
            }
        } else {
            mtu = 20;
        }
        GLCommDebug.d(TAG, "final mMtu=" + mtu);
    }

    /**
     * Returns true only when both characteristics were found and a client configuration descriptor
     * write was confirmed within 1 s. Callers treat false as a failed connection.
     */
    private boolean enableNotifications() {
        if (sendCharacteristic != null) {
            characteristicProperties = sendCharacteristic.getProperties();
            sendCharacteristic.setWriteType(writeType);
            // Pauses 200 ms after applying the write type and before setting up notifications.
            SystemClock.sleep(200);
            if (recvCharacteristic != null) {
                // This only enables local delivery in Android; the peer starts sending only after
                // the descriptor write below.
                gatt.setCharacteristicNotification(recvCharacteristic, true);
                // released by onDescriptorWrite
                latch = new CountDownLatch(1);
                List<BluetoothGattDescriptor> descriptors = recvCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    // only the client configuration descriptor enables notifications
                    if (!clientConfigDescriptorUuid.equals(descriptor.getUuid())) {
                        continue;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Every descriptor with the matching UUID is written. The first successful
                    // onDescriptorWrite releases the wait.
                    gatt.writeDescriptor(descriptor);
                }
                boolean setPropertyResult = false;
                try {
                    // Success means the configuration descriptor write completed within 1 s.
                    setPropertyResult = latch.await(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                latch = null;
                return setPropertyResult;
            } else {
                GLCommDebug.e(TAG, "recv uuid not found");
                return false;
            }
        }
        GLCommDebug.e(TAG, "send uuid not found");

        return false;
    }

    /**
     * Shared setup for both constructors. Storing the application context keeps the client from
     * holding on to a shorter-lived context such as an Activity.
     */
    private void init(Context context, String addr, ICommBt.IBleClientListener bleClientListener) {
        this.context = context.getApplicationContext();
        deviceAddress = addr;
        this.listener = bleClientListener;
        // Sized at 100 KiB. Incoming notifications that do not fit are not retried.
        rxBuffer = new RingBuffer(100 * 1024);
        initBluetooth();
        // owner is the object that bondReceiver wakes, so it has to be this instance for connect's
        // wait to return early.
        if (owner == null) {
            owner = this;
        }
    }

    /**
     * Without a listener, notifyConnectionState posts nothing.
     */
    public BluetoothLeClient(Context context, String addr) {
        super(context, addr);
        init(context, addr, null);
    }

    public BluetoothLeClient(Context context, String addr, ICommBt.IBleClientListener bleClientListener) {
        super(context, addr);

        init(context, addr, bleClientListener);
    }

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // Android calls these methods on its own thread, not on the thread waiting in
                // connectInternal or send.
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Service discovery starts only for a bonded device. Otherwise nothing
                    // releases the latch, and connectInternal fails with a connection timeout.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if ((device != null) && (device.getBondState() == BluetoothDevice.BOND_BONDED)) {
                            gatt.discoverServices();
                            GLCommDebug.d(TAG, "<<<Connected to GATT server.");
                            GLCommDebug.d(TAG, "Attempting to start service discovery.");
                        } else if ((device != null) && (device.getBondState() != BluetoothDevice.BOND_BONDED)) {
                            GLCommDebug.d(TAG, "device do not bond to GATT server");
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        GLCommDebug.d(TAG, "<<<Disconnected from GATT server.");

                        // In normal mode a lost link clears gatt, device and characteristics, and
                        // the listener hears a disconnect because isConnected now sees a null
                        // device.
                        if (!autoConnect) {
                            BluetoothLeClient.this.disconnect();
                            notifyConnectionState();
                        } else {
                            // reconnect; the rest of the setup continues in onServicesDiscovered
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Assigning the new gatt here matters because send,
                                // enableNotifications and disconnect all use the field, not the
                                // callback's argument.
                                BluetoothLeClient.this.gatt = device.connectGatt(context, false,
                                        gattCallback, BluetoothDevice.TRANSPORT_LE); //TRANSPORT_LE only for LE
                            } else {
                                BluetoothLeClient.this.gatt = device.connectGatt(context, false,
                                        gattCallback);
                            }
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                        GLCommDebug.d(TAG, "<<<Disconnecting from GATT server.");
                    }
                }

                // Fills the send and receive characteristics, then either finishes auto-connect
                // setup or releases the latch that connectInternal is waiting on.
                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        GLCommDebug.d(TAG, "<<<onServicesDiscovered");
                        discoverCharacteristics(gatt);
                    } else {
                        GLCommDebug.w(TAG, "onServicesDiscovered received: " + status);
                    }

                    // negotiateMtu and enableNotifications wait up to 5 s and 1 s, so they run on
                    // a new thread instead of inside this callback.
                    if (autoConnect) {
                        //auto reconnect
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                GLCommDebug.d(TAG, "auto connect...");
                                negotiateMtu();
                                if (!enableNotifications()) {
                                    // Clearing device makes isConnected return false, so the
                                    // listener below is told the peer disconnected even though the
                                    // success line is logged.
                                    device = null;
                                    BluetoothLeClient.this.gatt = null;
                                }

                                if (!isConnected()) {
                                    device = null;
                                    BluetoothLeClient.this.gatt = null;
                                }
                                GLCommDebug.d(TAG, "auto-connect success");
                                notifyConnectionState();
                            }
                        });
                        thread.start();
                    } else {//normal connect
                        // The latch is released even when discovery failed. connectInternal then
                        // goes on and fails in enableNotifications because the characteristics are
                        // still null.
                        if (latch != null){
                            latch.countDown();
                        }
                    }
                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        GLCommDebug.d(TAG, "onMtuChanged mtu = " + mtu);
                        // The 3 bytes subtracted are the ATT header, so a 512-byte MTU leaves 509
                        // payload bytes per write.
                        BluetoothLeClient.this.mtu = mtu - 3;
                    }
                    // Counted down whatever the status, so a rejected request ends negotiateMtu's
                    // wait at once with mtu still at 20.
                    if (latch != null){
                         latch.countDown();
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic, int status) {
                }


                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    // Notifications from any other characteristic are ignored.
                    if (characteristic.equals(recvCharacteristic)) {
                        byte[] bytesRecved = characteristic.getValue();

                        int bytesrecvedLen = bytesRecved.length;
                        GLCommDebug.d(TAG, " bytesrecvedLen= " + bytesrecvedLen);
                        String hex = Convert.getInstance().bcdToStr(
                                characteristic.getValue());
                        GLCommDebug.d(TAG, " bytesRecved= " + hex);
                        // If the ring buffer takes fewer bytes than arrived, only a warning is
                        // logged; the rest of this notification is not kept.
                        int ret = rxBuffer.write(bytesRecved, bytesrecvedLen);
                        if (ret != bytesrecvedLen) {
                            GLCommDebug.w(TAG, "recv buffer don't have enough space");
                        }
                        bytesRecved = null;
                    }
                }


                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    GLCommDebug.d(TAG, "<<<onCharacteristicWrite");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Reference comparison against the chosen send characteristic.
                        if (characteristic == sendCharacteristic) {
                            GLCommDebug.d(TAG, "onCharacteristicWrite len=" + characteristic.getValue().length);
                            GLCommDebug.d(TAG,
                                    "onCharacteristicWrite data="
                                            + Convert.getInstance().bcdToStr(characteristic.getValue()));
                            // Only a successful write releases send's wait, so a failed write
                            // makes send throw a timeout after getSendTimeout.
                            if (latch != null) {
                                latch.countDown();
                            }
                        }
                    }
                }

                @Override
                public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                    GLCommDebug.d(TAG, "<<<onReliableWriteCompleted");
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Releases the same shared latch that send waits on.
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    GLCommDebug.d(TAG, "<<<onDescriptorWrite");
                    // A failed descriptor write leaves the latch alone, so enableNotifications
                    // returns false after its 1 s wait.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (latch != null) {
                            latch.countDown();
                        }
                    }
                }

            };

    /**
     * Checks the system feature flag only; it does not look at whether Bluetooth is turned on.
     */
    static boolean checkBleSupported(Context context) {
        boolean supportBle = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
        if (!supportBle) {
            GLCommDebug.w(TAG, "the system unsupport bluetooth_le");
            return false;
        }
        return true;
    }

    /**
     * Synchronized, but wait() below gives up the monitor. A second connect call made during
     * bonding gets in and returns at once because of the attempt counter.
     */
    @Override
    synchronized public void connect() throws CommException {
        GLCommDebug.d(TAG, ">>>connect");
        // bonding is still in progress
        if (mBondAttempts.get() > 0) {
            GLCommDebug.d(TAG, ">>>tryBonding" + mBondAttempts.get());
            return;
        }
        // Drops any bond retries still queued from an earlier round before a new round starts.
        handler.removeCallbacksAndMessages(null);
        if (device == null) {
            // A device kept from an earlier call is reused. disconnect and failed setups clear it,
            // so the next call looks it up again.
            device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        }
        if (device != null) {
            int bond_state = device.getBondState();
            if (bond_state != BluetoothDevice.BOND_BONDED) {
                startBonding();
                // woken up by bondReceiver once the device is bonded
                try {
                    // Ends early when bondReceiver calls notifyAll on owner, which is this object,
                    // or after 58000 ms. Either way the bond state is checked again below.
                    wait(BOND_RETRY_INTERVAL * 4 + 2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                GLCommDebug.d(TAG, "unregisterReceiver");
                if (receiverRegistered) {
                    context.unregisterReceiver(bondReceiver);
                    receiverRegistered = false;
                }
                boolean result = false;
                if (device != null) {
                    result = (device.getBondState() == BluetoothDevice.BOND_BONDED);
                }
                GLCommDebug.d(TAG, "bond result:" + result);
                // Resetting here lets later connect calls go past the early return above.
                mBondAttempts.set(0);
                if (!result) {
                    throw new CommException(1, "bond failed");
                } else {
                    try {
                        // Waits 6 s after a successful bond before opening the GATT connection.
                        Thread.sleep(6000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    connectInternal();
                }
            } else if (bond_state == BluetoothDevice.BOND_BONDED) {
                connectInternal();
            }
        } else {
            GLCommDebug.d(TAG, "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }
    }

    /**
     * Blocks until the connection is usable: GATT connected, services discovered, MTU negotiated
     * and notifications enabled. Any failure after the connection attempt starts disconnects and
     * throws CommException with code 1.
     */
    private void connectInternal() throws CommException {
        GLCommDebug.d(TAG, ">>>internalConnect");
        if (bluetoothAdapter == null || deviceAddress == null) {
            GLCommDebug.w(TAG,
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(1, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }
        GLCommDebug.d(TAG, "ble id to be connected is: " + deviceAddress);
        GLCommDebug.d(TAG, "connect timeout: " + this.getConnectTimeout());

        // An existing GATT connection is left as it is, with its characteristics and MTU.
        if ((device != null) && (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)
                == BluetoothProfile.STATE_CONNECTED)) {
            GLCommDebug.d(TAG, "has connected");
            return;
        }

        // discoverCharacteristics only fills fields that are null, so clearing them here makes the
        // new connection choose its own characteristics.
        device = null;
        gatt = null;
        recvCharacteristic = null;
        sendCharacteristic = null;
        device = bluetoothAdapter.getRemoteDevice(deviceAddress);

        if (null == device) {
            GLCommDebug.d(TAG, "Device not found.  Unable to connect.");
            throw new CommException(1, "Device not found.  Unable to connect");
        }
        // Classic-only and unknown device types are rejected before any GATT attempt.
        if ((device.getType() != BluetoothDevice.DEVICE_TYPE_LE) && (device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL)) {
            GLCommDebug.d(TAG, "Device type is not ble or dual");
            throw new CommException(1, "Device type is not ble or dual, Unable to connect");
        }

        // the connection result is delivered through gattCallback
        GLCommDebug.d(TAG, "Trying to create a new connection");
        GLCommDebug.d(TAG, "currentapiVersion=" + android.os.Build.VERSION.SDK_INT);
        // released by onServicesDiscovered
        latch = new CountDownLatch(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, false,
                    gattCallback, BluetoothDevice.TRANSPORT_LE); //TRANSPORT_LE only for LE
        } else {
                gatt = device.connectGatt(context, false,
                    gattCallback);
        }
        // In auto-connect mode the caller gets no result here. The outcome reaches only the
        // listener, through onServicesDiscovered.
        if (autoConnect) {
            GLCommDebug.d(TAG, "auto connect,just return");
            return;
        }

        boolean connRes;
        try {
            // A single timeout covers both the connection and service discovery, since only
            // onServicesDiscovered releases this latch.
            connRes = latch.await(getConnectTimeout(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            device = null;
            gatt = null;
            latch = null;
            GLCommDebug.w(TAG, "connect await interrupted!");
            throw new CommException(1, "connect await interrupted");
        }
        latch = null;

        if (!connRes) {
            GLCommDebug.e(TAG, "connection timeout!");
            disconnect();
            throw new CommException(1, "connection timeout");
        }

        negotiateMtu();
        // Fails when either characteristic is missing or the notification descriptor write was not
        // confirmed.
        if (!enableNotifications()) {
            disconnect();
            throw new CommException(1, "connect error");
        }
        if (!isConnected()) {
            disconnect();
            throw new CommException(1, "not connected");
        }
        // Asks for the high-priority connection interval; the returned boolean is not checked.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        GLCommDebug.d(TAG, "connect success");
        notifyConnectionState();
    }

    /**
     * The state is read when the runnable runs on the main thread, not when it is posted, so the
     * listener sees the state at delivery time.
     */
    private void notifyConnectionState(){
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getConnectStatus() == IComm.EConnectStatus.CONNECTED) {
                        listener.onPeerConnected();
                    } else {
                        listener.onPeerDisconnected();
                    }
                }
            });
        }
    }

    @Override
    public IComm.EConnectStatus getConnectStatus() {
        GLCommDebug.d(TAG, ">>>getConnectStatus");

        if (isConnected()) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    /**
     * Asks BluetoothManager for the live GATT state of the stored device instead of relying on a
     * cached flag.
     */
    synchronized private boolean isConnected() {
        if (device == null) {
            GLCommDebug.d(TAG, "isConnected ? - disconnected");
            return false;
        }
        if (bluetoothManager.getConnectionState(device,
                BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            GLCommDebug.d(TAG, "isConnected ? - connected");
            return true;
        } else {
            GLCommDebug.d(TAG, "isConnected ? - disconnected");
            return false;
        }
    }

    /**
     * With no device stored there is nothing to tear down, and the method returns before
     * cancelling a receive.
     */
    @Override
    public void disconnect() {
        GLCommDebug.d(TAG, ">>>disconnect");
        if ((bluetoothManager == null) || (bluetoothAdapter == null)
                || (device == null)) {
            GLCommDebug.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // Set before taking the monitor so that a recv holding it sees the flag, throws code 7 and
        // releases the monitor for the block below.
        recvCancelled = true;

        synchronized(this) {
            if (gatt != null) {
                gatt.disconnect();
                // close releases the GATT client; the null gatt field afterwards makes later sends
                // fail.
                gatt.close();
            }
            gatt = null;
            sendCharacteristic = null;
            recvCharacteristic = null;
            device = null;
        }
    }

    /**
     * Sends data as a series of writes of at most mtu bytes and waits for each one to be
     * confirmed. Example: 50 bytes with mtu 20 go out as 20, 20 and 10 bytes. Failures throw
     * CommException with code 2, and bytes already sent are not taken back.
     */
    @Override
    public synchronized void send(byte[] data) throws CommException {
        GLCommDebug.d(TAG, ">>>send");

        if (bluetoothAdapter == null || deviceAddress == null) {
            GLCommDebug.e(TAG,
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(2, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        // Null or empty data is a silent no-op, checked before the connection state.
        if ((data == null) || (data.length == 0)) {
            GLCommDebug.d(TAG, "no data, noting to do");
            return;
        }

        if (!isConnected()) {
            GLCommDebug.e(TAG, "not connected");
            throw new CommException(2, "not connected");
        }

        int offset = 0;
        while (offset < data.length) {
            int sendLen = (offset + mtu < data.length) ? mtu : (data.length - offset);
            // data is sent in chunks of at most mtu bytes
            byte[] send_bytes = new byte[sendLen];
            System.arraycopy(data, offset, send_bytes, 0, sendLen);
            // Checked on every chunk because a disconnect can clear the field between loop passes.
            if (sendCharacteristic == null) {
                throw new CommException(2, "mCharacteristicSend null");
            }
            sendCharacteristic.setValue(send_bytes);
            boolean writeResult = false;
            // Each chunk gets a new latch, so only that chunk's onCharacteristicWrite can release
            // this wait.
            latch = new CountDownLatch(1);
            if (gatt != null) {
                writeResult = gatt.writeCharacteristic(sendCharacteristic);
            }
            if (!writeResult) {
                GLCommDebug.e(TAG, "writeCharacteristic return false");
                latch = null;
                throw new CommException(2, "send error");
            }
            // offset moves forward before the confirmation arrives, but a timeout or interrupt
            // still ends the whole call with an exception.
            offset += sendLen;
            GLCommDebug.d(TAG, "offset = " + offset);
            boolean result;
            try {
                result = latch.await(getSendTimeout(), TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                GLCommDebug.w(TAG, "send await interrupted!");
                latch = null;

                throw new CommException(2, "send await interrupted!");
            }
            latch = null;

            if (!result) {
                GLCommDebug.e(TAG, "send timeout");
                throw new CommException(2, "send timeout");
            }
        }
    }

    /**
     * Polls the ring buffer until expLen bytes arrive or recvTimeout runs out, and returns what it
     * has. Example: expLen 10 with 6 bytes arriving in time returns a 6-byte array. Nothing
     * arriving gives an empty array, not an exception.
     */
    @Override
    synchronized public byte[] recv(int expLen) throws CommException {
        GLCommDebug.d(TAG, ">>>recv,expLen=" + expLen);

        if (bluetoothAdapter == null || deviceAddress == null) {
            GLCommDebug.e(TAG,
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.e(TAG, "not connected");
            throw new CommException(3, "not connected");
        }

        // A non-positive length returns an empty array without reading, once the connection check
        // above has passed.
        if (expLen <= 0) {
            return new byte[0];
        }

        byte[] buf = new byte[expLen];

        try {
            int cLen;
            int totalLen = 0;
            // recvTimeout is inherited; the deadline is fixed once, so the total wait does not
            // grow as bytes trickle in.
            long end = System.currentTimeMillis() + recvTimeout;
            // Cleared at the start, so a cancel issued before this call began has no effect on it.
            recvCancelled = false;
            while (totalLen < expLen && System.currentTimeMillis() < end) {
                if (recvCancelled) {
                    GLCommDebug.w(TAG, "recv terminated! currently recved " + totalLen);
                    throw new CommException(7);
                }

                cLen = rxBuffer.read(buf, totalLen, expLen - totalLen);
                totalLen += cLen;
                // Busy-waits: the loop keeps polling and only yields the processor between reads.
                Thread.yield();
            }

            if (totalLen == 0) {
                GLCommDebug.w(TAG, "recv nothing");
            }
            byte[] ret = new byte[totalLen];
            System.arraycopy(buf, 0, ret, 0, totalLen);
            return ret;
        } catch (CommException e) {
            // a cancel keeps its code 7
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            // Every other failure is rethrown here as code 3 with the original message.
            throw new CommException(3, e.getMessage());
        }
    }

    /**
     * Raising the cancel flag first makes a running recv exit and release the monitor, so the
     * buffer is then cleared while no reader holds it.
     */
    @Override
    public void reset() {
        GLCommDebug.d(TAG, ">>>reset");
        recvCancelled = true;
        synchronized (this) {
            if (rxBuffer != null) rxBuffer.reset();
        }
    }

    /**
     * Not synchronized, so it works while recv holds the monitor. It stops only a receive that is
     * already running.
     */
    @Override
    public void cancelRecv() {
        GLCommDebug.d(TAG, ">>>cancelRecv");
        recvCancelled = true;
    }

    /**
     * The choice is stored for future connections and applied at once if a send characteristic
     * already exists.
     */
    @Override
    synchronized public void setBleWriteType(ICommBt.WriteType wType) {
        switch (wType) {
            case WRITE_TYPE_NO_RESPONSE:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                if (sendCharacteristic != null) sendCharacteristic.setWriteType(writeType);
                break;
            case WRITE_TYPE_DEFAULT:
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                if (sendCharacteristic != null) sendCharacteristic.setWriteType(writeType);
                break;
        }

    }

    // picks the first notifying characteristic for receiving and the first writable one for sending
    private void discoverCharacteristics(BluetoothGatt gatt) {
        // Properties are compared for exact equality, so a characteristic is taken only if its
        // full property value matches one of the listed values. The else-if keeps one
        // characteristic from being used for both roles.
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService
                    .getCharacteristics()) {
                int characterProperties = gattCharacteristic.getProperties();
                GLCommDebug.d(TAG, "gattCharacteristic properties = 0X"
                        + Integer.toHexString(characterProperties));
                // Besides PROPERTY_NOTIFY, three further exact property values are accepted for
                // receiving.
                if (recvCharacteristic == null
                        && (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        || 48 == gattCharacteristic.getProperties() || 18 == gattCharacteristic.getProperties() || 49 == gattCharacteristic.getProperties())) {
                    recvCharacteristic = gattCharacteristic;

                    GLCommDebug.d(TAG, "mCharacteristicRecv uuid: " + recvCharacteristic.getUuid().toString());
                    GLCommDebug.d(TAG, "mCharacteristicRecv properties = 0X"
                            + Integer.toHexString(characterProperties));

                    GLCommDebug.d(TAG, "found character uuid recv");
                } else if (sendCharacteristic == null && (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE
                        || gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                        || 12 == gattCharacteristic.getProperties())) {
                    sendCharacteristic = gattCharacteristic;

                    GLCommDebug.d(TAG, "mCharacteristicSend uuid: " + sendCharacteristic.getUuid().toString());
                    GLCommDebug.d(TAG, "mCharacteristicSend properties = 0X"
                            + Integer.toHexString(characterProperties));

                    GLCommDebug.d(TAG, "found character uuid send");
                }
            }
            // The search stops only after a service in which both roles have been filled, so later
            // services are not scanned.
            if (sendCharacteristic != null && recvCharacteristic != null) {
                break;
            }
        }
    }

    /**
     * Returns whatever the ring buffer holds, without waiting.
     */
    @Override
    public synchronized byte[] recvNonBlocking() throws CommException {
        GLCommDebug.d(TAG, ">>>recvNonBlocking");
        if (bluetoothAdapter == null || deviceAddress == null) {
            GLCommDebug.e(TAG,
                    "BluetoothAdapter not initialized or unspecified bluetoothIdentifier.");
            throw new CommException(3, "BluetoothAdapter not initialized or unspecified bluetoothIdentifier");
        }

        if (!isConnected()) {
            GLCommDebug.e(TAG, "not connected");
            throw new CommException(3, "not connected");
        }

        if (rxBuffer != null){
            return rxBuffer.read();
        } else {
            return new byte[0];
        }
    }

    /**
     * Bit 1 means write with response and bit 2 means write without response. Example: properties
     * with both PROPERTY_WRITE and PROPERTY_WRITE_NO_RESPONSE give 3.
     */
    @Override
    public int getBleWriteTypeSupported() {
        int wTypes = 0;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
            wTypes |= 1;
        if ((characteristicProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            wTypes |= 2;

        return wTypes;
    }

    /**
     * Runs on the main thread BOND_RETRY_INTERVAL after each bond attempt. With the limit of 3,
     * createBond is called at 0 s, 14 s and 28 s, and the check at 42 s stops the chain.
     */
    private class BondRetryTask implements Runnable {
        @Override
        public void run() {
            if (device != null) {
                int bond_state = device.getBondState();
                if ((bond_state != BluetoothDevice.BOND_BONDED) && (mBondAttempts.get() < 3)) {
                    retryBond();
                }
            }
        }
    }

    /**
     * Each call counts an attempt and schedules the next check, so a chain of retries continues
     * until the device bonds, the limit is hit or the handler's callbacks are removed.
     */
    private void retryBond() {
        if (device != null) {
            device.createBond();
            mBondAttempts.incrementAndGet();
            GLCommDebug.d(TAG, "handleBond count:" + mBondAttempts);
            handler.postDelayed(new BondRetryTask(), BOND_RETRY_INTERVAL);
        }
    }

    /**
     * The receiver must be registered before the first createBond so that a quick bond-state
     * change is not missed.
     */
    private void startBonding() {
        GLCommDebug.d(TAG, "createBond");
        mBondAttempts.set(0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        context.registerReceiver(bondReceiver, filter);
        GLCommDebug.d(TAG, "registerReceiver");
        receiverRegistered = true;

        retryBond();
    }

    /**
     * Any device reaching BOND_BONDED wakes connect. The intent's device is not compared with the
     * target, and connect re-reads its own device's bond state after waking.
     */
    private BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int old_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                int new_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                GLCommDebug.d(TAG, "ACTION_BOND_STATE_CHANGED from " + old_state + " to " + new_state);
                if (BluetoothDevice.BOND_BONDED == new_state) {
                    GLCommDebug.d(TAG, "bonded");
                    // stop pending bond retries and wake up connect()
                    handler.removeCallbacksAndMessages(null);
                    if (owner != null) {
                        synchronized (owner) {
                            owner.notifyAll();
                        }
                    }
                } else if (BluetoothDevice.BOND_BONDING == new_state) {
                    GLCommDebug.d(TAG, "bonding");
                } else if (BluetoothDevice.BOND_NONE == new_state) {
                    GLCommDebug.d(TAG, "bond none");
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Pairing requests are only logged; the system pairing dialog handles them.
                GLCommDebug.d(TAG, "ACTION_PAIRING_REQUEST(dialog has jumped)");
            }
        }
    };
}
