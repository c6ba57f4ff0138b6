/*
 * Runs the device as a Bluetooth LE peripheral that offers a device-information service and a
 * serial-style service, advertises itself, and turns each bonded central into a BleConnection kept
 * in a map keyed by device. start() opens the GATT server and chains the two services through
 * onServiceAdded. It then blocks until the advertise callback reports; stop() undoes all of this
 * and disconnects every peer. A peer becomes a connection only once it is both GATT-connected and
 * bonded, and whichever of the two happens last calls onDeviceConnected. Bytes a peer writes to
 * the serial write characteristic, and MTU changes, go to that peer's BleConnection, while all
 * listener callbacks are posted to the main looper in posting order.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(18)
class BleServer implements IServer {
    /**
     * Uses the Bluetooth base UUID form, as do the three characteristics below it; their fixed
     * string values are set in createDeviceInfoService.
     */
    private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    private static final UUID manufacturerNameUuid = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    private static final UUID hardwareVersionUuid = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    private static final UUID firmwareVersionUuid = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    /**
     * Client configuration descriptor attached to the notify characteristic; its value is preset
     * to enable notifications, and writes to it are acknowledged but not stored.
     */
    private static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The serial service pairs a write characteristic, whose data onCharacteristicWriteRequest
     * routes to a connection, with a notify characteristic that every BleConnection is given.
     */
    private static final UUID serialServiceUuid = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    private static final UUID serialWriteUuid = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    private static final UUID serialNotifyUuid = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

    private final Context context;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattServer gattServer;
    private BluetoothLeAdvertiser advertiser;
    /**
     * Assigned by createSerialService and passed to each BleConnection made in onDeviceConnected;
     * it stays null until the serial service has been built.
     */
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothManager bluetoothManager;

    private final IServer.IBleServerListener listener;
    private final int defaultMaxConnections = 6;
    /**
     * Upper bound on entries in connections; a non-positive maxTaskNum keeps the default of 6.
     */
    private int maxConnections = defaultMaxConnections;

    /**
     * Single process-wide server; only the context, limit and listener from the first getInstance
     * call are used.
     */
    private static volatile BleServer instance = null;

    /**
     * A new latch is made for each start(); the advertise callback counts it down once, which
     * releases the thread waiting in start().
     */
    private CountDownLatch startLatch;
    /**
     * Outcome of the last advertise attempt: 0 for success, -1 after onStartFailure. It is reset
     * to 0 before each attempt.
     */
    private AtomicInteger advertisingResult = new AtomicInteger(0);

    /**
     * Live peers keyed by device. Single gets and puts rely on the concurrent map, while
     * multi-step work (iterate then clear, remove then disconnect) also locks the map object
     * itself.
     */
    private final Map<BluetoothDevice, BleConnection> connections = new ConcurrentHashMap<>();

    /**
     * Main-looper handler used by postEvent, so listener callbacks always run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Later calls return the existing instance and ignore their arguments. For example, a second
     * call with maxTaskNum 3 leaves the limit set by the first call.
     */
    public synchronized static BleServer getInstance(Context context, int maxTaskNum, IServer.IBleServerListener listener) {
        if (instance == null) {
            instance = new BleServer(context, maxTaskNum, listener);
        }

        return instance;
    }

    private BleServer(Context context, int maxTaskNum, IServer.IBleServerListener listener) {
        // Keeps only the application context, so the long-lived singleton holds no activity or
        // service context.
        this.context = context.getApplicationContext();
        if (maxTaskNum > 0) {
            maxConnections = maxTaskNum;
        }
        // A null listener fails here with NullPointerException, so every later dispatch has a
        // listener.
        this.listener = checkNotNull(listener);
    }

    private static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("IBleServerListener can not be null");
        }
        return reference;
    }

    /**
     * Runs each precondition in order and reports the first failure as ERR_START through the
     * listener instead of throwing. The caller learns of success only through the STARTED event.
     */
    @TargetApi(18)
    @Override
    public synchronized void start() {
        GLCommDebug.d("CommBleServer", ">>>start");

        // start() waits up to 1.5 s on the advertising latch, so it refuses to run on the main
        // thread, which is the thread listener events are posted to.
        if (isMainThread()) {
            reportError(EServerError.ERR_START, "can not start in main thread");
            return;
        }

        if (advertiser != null) {
            reportError(EServerError.ERR_START, "ERR_SERVER_ALREADY_STARTED");
            return;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            reportError(EServerError.ERR_START, "ERR_NO_MODULE");
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE isEnabled:false Please turn on Bluetooth");
            return;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            reportError(EServerError.ERR_START, "ERR_BLE_UNSUPPORTED");
            return;
        }

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE bluetoothManager == null");
            return;
        }

        // Advertising as a peripheral needs controller support; without it no central could
        // discover this server.
        boolean isSupportAdvertising = bluetoothAdapter.isMultipleAdvertisementSupported();
        GLCommDebug.d("CommBleServer", "isMultipleAdvertisementSupported: " + isSupportAdvertising);
        if (!isSupportAdvertising) {
            reportError(EServerError.ERR_START, "isMultipleAdvertisementSupported false");
            return;
        }

        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE advertiser == null");
            return;
        }

        // From here on, gattServerCallback receives every peer request and connection change, even
        // before advertising starts.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (gattServer == null) {
            advertiser = null;
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE gattServer == null");
            return;
        }

        // the serial service is added once this one is reported in onServiceAdded()
        gattServer.addService(createDeviceInfoService());

        // The latch and result are reset before advertising, so a result left from an earlier
        // attempt is not read.
        startLatch = new CountDownLatch(1);
        advertisingResult.set(0);
        startAdvertising(advertiser);
        try {
            startLatch.await(1500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // -1 here means onStartFailure reported an error code and start() ends with ERR_START.
        int ret = advertisingResult.get();
        GLCommDebug.d("CommBleServer", "start result:" + ret);
        if (ret != 0) {
            // undone so that a later start() can try again
            gattServer.close();
            gattServer = null;
            advertiser = null;
            reportError(EServerError.ERR_START, "start advertising error");
            return;
        }

        // The bond receiver is registered only after advertising succeeds and only once. It is
        // what admits peers that connected before bonding finished.
        if (stateReceiver == null) {
            stateReceiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(stateReceiver, filter);
        }

        postEvent(ServerEvents.EEvent.STARTED, null, null, null);
    }

    /**
     * Logs the message and posts only the error code; the text itself never reaches the listener.
     */
    private void reportError(IServer.EServerError serverError, String errorMsg) {
        GLCommDebug.w("CommBleServer", errorMsg);
        postEvent(ServerEvents.EEvent.ERROR, null, null, serverError);
    }

    /**
     * Tears down in reverse of start(): receiver, advertising, peers, then the GATT server,
     * posting SHUTTINGDOWN first and STOPPED last. Advertiser and server calls are skipped while
     * Bluetooth is off, but both references are cleared either way so a later start() begins
     * fresh.
     */
    @TargetApi(18)
    @Override
    public synchronized void stop() {
        GLCommDebug.d("CommBleServer", ">>>stop");

        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        boolean isEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        GLCommDebug.d("CommBleServer", "isEnabled:" + isEnabled);
        postEvent(ServerEvents.EEvent.SHUTTINGDOWN, null, null, null);

        if (advertiser != null && isEnabled) {
            advertiser.stopAdvertising(advertiseCallback);
        }
        advertiser = null;

        // Holding the map lock keeps the disconnect callback from removing entries while every
        // peer is disconnected and the map emptied. A failing disconnect is reported, and the loop
        // goes on to the next peer.
        synchronized (connections) {
            for (Map.Entry<BluetoothDevice, BleConnection> entry : connections.entrySet()) {
                BleConnection bleConnection = entry.getValue();
                try {
                    bleConnection.disconnect();
                } catch (CommException e) {
                    e.printStackTrace();
                    postEvent(ServerEvents.EEvent.ERROR, null, null, IServer.EServerError.ERROR_IS_SHUTTING_DOWN);
                }
            }
            connections.clear();
        }

        if (gattServer != null && isEnabled) {
            gattServer.clearServices();
            gattServer.close();
        }
        gattServer = null;
        GLCommDebug.d("CommBleServer", "ble server stopped");
        postEvent(ServerEvents.EEvent.STOPPED, null, null, null);
    }

    /**
     * Advertises as connectable, at low latency and high power, with timeout 0 so it runs until
     * stop(). The packet carries only the device name and TX power, with no service UUID, and the
     * result arrives in advertiseCallback.
     */
    private void startAdvertising(BluetoothLeAdvertiser advertiser) {
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();

        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true)
                .build();

        advertiser.startAdvertising(settings, advertiseData, advertiseCallback);
    }

    /**
     * Builds the first service added in start(). Each of its fixed values needs an encrypted link
     * to read, so a peer must be paired to read them.
     */
    @TargetApi(18)
    private BluetoothGattService createDeviceInfoService() {
        BluetoothGattService service = new BluetoothGattService(deviceInfoServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattCharacteristic manufacturerCharacteristic = new BluetoothGattCharacteristic(manufacturerNameUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        manufacturerCharacteristic.setValue("PAX".getBytes());

        BluetoothGattCharacteristic hardwareVerCharacteristic = new BluetoothGattCharacteristic(hardwareVersionUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        hardwareVerCharacteristic.setValue("1.0.0".getBytes());

        BluetoothGattCharacteristic firmwareVerCharacteristic = new BluetoothGattCharacteristic(firmwareVersionUuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
        firmwareVerCharacteristic.setValue("0".getBytes());

        service.addCharacteristic(manufacturerCharacteristic);
        service.addCharacteristic(hardwareVerCharacteristic);
        service.addCharacteristic(firmwareVerCharacteristic);

        return service;
    }

    /**
     * Built only from onServiceAdded, once the device-information service is in place. As a side
     * effect it assigns notifyCharacteristic, which onDeviceConnected hands to each BleConnection.
     */
    @TargetApi(18)
    private BluetoothGattService createSerialService() {
        BluetoothGattService service = new BluetoothGattService(serialServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        notifyCharacteristic = new BluetoothGattCharacteristic(serialNotifyUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);

        BluetoothGattDescriptor config = new BluetoothGattDescriptor(clientConfigDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED | BluetoothGattDescriptor.PERMISSION_READ_ENCRYPTED);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        notifyCharacteristic.addDescriptor(config);
        service.addCharacteristic(notifyCharacteristic);

        // Accepts both acknowledged and unacknowledged writes from the peer; the encrypted-write
        // permission again requires a paired link.
        BluetoothGattCharacteristic input = new BluetoothGattCharacteristic(serialWriteUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
        service.addCharacteristic(input);

        return  service;
    }

    /**
     * Admits a peer that is both connected and bonded, called from the connection callback or the
     * bond receiver. With the default limit of 6 and six entries present, a seventh device is
     * cancelled and ERROR_MAX_CONNECTION is posted with no connection object.
     */
    private void onDeviceConnected(BluetoothDevice device) {
        BleConnection bleConnection = null;

        // The check and the put are one step under the map lock, since the connection callback
        // and the bond receiver may admit peers at the same time.
        synchronized (connections) {
            if (connections.size() >= maxConnections) {
                if (gattServer != null) {
                    gattServer.cancelConnection(device);
                }
                GLCommDebug.d("CommBleServer", "clients size:" + connections.size() + " maxTaskNum:" + maxConnections);
                postEvent(ServerEvents.EEvent.ERROR, null, null, IServer.EServerError.ERROR_MAX_CONNECTION);
            } else {
                bleConnection = new BleConnection(context, gattServer, device, notifyCharacteristic);
                // Later write, MTU and disconnect callbacks look up this map entry by device.
                connections.put(device, bleConnection);
                GLCommDebug.d("CommBleServer", "onConnected deviceName:" + device.getName() + " deviceAddress: " + device.getAddress());
                postEvent(ServerEvents.EEvent.CONNECTED, bleConnection, device, null);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Passes the advertise outcome to the thread waiting in start() through advertisingResult,
     * then releases that thread.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            GLCommDebug.d("CommBleServer", "BLE broadcasting:" + settingsInEffect.toString());
            advertisingResult.set(0);
            startLatch.countDown();
        }

        @Override
        public void onStartFailure(int errorCode) {
            GLCommDebug.d("CommBleServer", "BLE broadcast failed:" + errorCode);
            advertisingResult.set(-1);
            startLatch.countDown();
        }
    };

    private final BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @TargetApi(19)
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            GLCommDebug.d("CommBleServer", "onConnectionStateChange state: old:" + status + " new :" + newState);
            if (device == null) {
                GLCommDebug.d("CommBleServer", "onConnectionStateChange device == null");
                return;
            }
            // A newly connected peer that is not yet bonded is left out of connections. A peer
            // still in the bonding state is also skipped here and is picked up by
            // BluetoothStateReceiver when bonding ends.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                GLCommDebug.d("CommBleServer", " connected to GATT server");
                int bondState = device.getBondState();
                if (bondState == BluetoothDevice.BOND_NONE) {
                    // the connection is set up once bonding completes, see BluetoothStateReceiver
                    GLCommDebug.d("CommBleServer", "device:" + device.getName() +" do not bond to server " + device);
                } else if (bondState == BluetoothDevice.BOND_BONDED) {
                    GLCommDebug.d("CommBleServer", device + " bonded to server");
                    onDeviceConnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                GLCommDebug.d("CommBleServer", device + " disconnected from GATT server.");
                // The manager's view of the link is only logged; the removal below does not depend
                // on it.
                if (bluetoothManager != null) {
                    int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
                    GLCommDebug.d("CommBleServer", Thread.currentThread() + " state from bluetoothManager Disconnected from GATT server.[" + (connectionState == BluetoothGatt.STATE_DISCONNECTED) + "]");
                }
                // Devices that were never admitted (unbonded, or refused at the limit) have no
                // entry, so their disconnect posts no event.
                BleConnection bleConnection = connections.get(device);
                if (bleConnection == null) {
                    return;
                }

                // Removing under the lock means only one of this callback and stop() disconnects a
                // given peer. The listener still gets the connection object looked up before
                // removal.
                synchronized (connections) {
                    BleConnection client = connections.remove(device);
                    if (client != null) {
                        try {
                            client.disconnect();
                        } catch (CommException e) {
                            e.printStackTrace();
                        }
                    }
                }
                postEvent(ServerEvents.EEvent.DISCONNECTED, bleConnection, device, null);
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                GLCommDebug.d("CommBleServer", device + " connecting to GATT server.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                GLCommDebug.d("CommBleServer", device + " disconnecting from GATT server.");
            }
        }

        // Chains service registration: the serial service is added only after the
        // device-information service is reported, so the two addService calls never overlap.
        @TargetApi(18)
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            GLCommDebug.d("CommBleServer", "onServiceAdded: | " + status + " | " + service.getUuid());
            if (deviceInfoServiceUuid.equals(service.getUuid())) {
                gattServer.addService(createSerialService());
            }
        }

        // Answers every read with success and the characteristic's full stored value, echoing the
        // requested offset.
        @TargetApi(18)
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            GLCommDebug.d("CommBleServer", "onCharacteristicReadRequest: | " + device.toString() + " | " + requestId
                    + " | " + offset + " | " + characteristic.getUuid() + " | "
                    + Arrays.toString(characteristic.getValue()));
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, characteristic.getValue());
        }

        // Only writes to the serial write characteristic carry data. Their bytes go to that peer's
        // BleConnection, and data from peers without an entry is dropped; every write is then
        // acknowledged with success and no value, whatever its target.
        @TargetApi(18)
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] requestBytes) {
            GLCommDebug.d("CommBleServer", "onCharacteristicWriteRequest:" + device.toString() + " | " + requestId
                    + " | " + characteristic.getUuid() + " | " + preparedWrite
                    + " | " + responseNeeded + " | " + offset + " | " + requestBytes.length);


            if (serialWriteUuid.equals(characteristic.getUuid())) {
                synchronized (connections) {
                    BleConnection bleConnection = connections.get(device);
                    if (bleConnection != null) {
                        try {
                            bleConnection.append(requestBytes);
                        } catch (IOException e) {
                            e.printStackTrace();
                            GLCommDebug.e("CommBleServer", "onCharacteristicWriteRequest client append error");
                            GLCommDebug.e("CommBleServer", e.getMessage());
                        }
                    }
                }
            }

            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null);
        }

        // Returns the stored descriptor value, so the configuration descriptor reads back as set
        // in createSerialService.
        @TargetApi(18)
        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            GLCommDebug.d("CommBleServer", "onDescriptorReadRequest: | " + device.toString() + " | " + requestId + " | "
                    + offset + " | " + descriptor.getUuid() + " | " + Arrays.toString(descriptor.getValue()));
            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
        }

        // Acknowledges descriptor writes without storing the value, so a peer's enable or disable
        // request does not change the descriptor.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            GLCommDebug.d("CommBleServer", "onDescriptorWriteRequest: | " + device.toString() + " | " +
                    requestId + " | " + descriptor.getUuid() + " | " + preparedWrite + " | "
                    + responseNeeded + " | " + offset + " | " + Arrays.toString(value));

            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                    offset, null);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            GLCommDebug.d("CommBleServer", "onExecuteWrite: | " + device.toString() + " | " + requestId
                    + " | " + execute);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            GLCommDebug.d("CommBleServer", "onNotificationSent: | " + device.toString() + " | " + status );
        }

        // Passes the negotiated MTU to that peer's connection; MTU changes from peers without an
        // entry are ignored.
        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            GLCommDebug.d("CommBleServer", "onMtuChanged: | " + device.toString() + " | " + mtu);
            synchronized (connections) {
                BleConnection connection = connections.get(device);
                if (connection != null) {
                    connection.onUpdateMTU(mtu);
                }
            }
        }


    };

    /**
     * Completes the bonding path: when a device reaches BOND_BONDED while still GATT-connected, it
     * is admitted through onDeviceConnected. start() registers this receiver for bond-state
     * changes only.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        GLCommDebug.d("CommBleServer", "STATE_OFF");
                        break;

                    case BluetoothAdapter.STATE_TURNING_OFF:
                        GLCommDebug.d("CommBleServer", "STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        GLCommDebug.d("CommBleServer", "STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        GLCommDebug.d("CommBleServer", "STATE_TURNING_ON");
                        break;
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // -1 is the fallback when the extra is missing, and it is only logged.
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
                GLCommDebug.d("CommBleServer", "ACTION_BOND_STATE_CHANGED from " + prevState + " to " + state);

                switch (state){
                    case BluetoothDevice.BOND_NONE:
                        GLCommDebug.d("CommBleServer", "BOND_NONE");
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        GLCommDebug.d("CommBleServer", "BOND_BONDING");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        GLCommDebug.d("CommBleServer", "BOND_BONDED " + device);
                        // A bond that finishes after the link has dropped admits nothing.
                        if (bluetoothManager != null) {
                            int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT_SERVER);
                            if (connectionState == BluetoothGatt.STATE_CONNECTED) {
                                onDeviceConnected(device);
                            }
                        }
                        break;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                GLCommDebug.d("CommBleServer", "ACTION_PAIRING_REQUEST");
            }
        }
    }

    /**
     * Non-null only between a successful start() and the next stop(), which unregisters it.
     */
    private BroadcastReceiver stateReceiver;

    /**
     * Maps each event to one listener method. CONNECTED and DISCONNECTED also pass the gattServer
     * field as it stands when the event runs, not when it was posted.
     */
    private void dispatchEvent(ServerEvents.EEvent event, IComm client, BluetoothDevice device, IServer.EServerError error) {
        if (listener == null) {
            return;
        }

        switch (event) {
            case STARTED:
                listener.onStarted();
                break;

            case CONNECTED:
                listener.onPeerConnected(client, gattServer, device);
                break;

            case DISCONNECTED:
                listener.onPeerDisconnected(client, gattServer, device);
                break;

            case SHUTTINGDOWN:
                listener.onShuttingDown();
                break;

            case STOPPED:
                listener.onStopped();
                break;

            case ERROR:
                listener.onError(error);
                break;

            default:
                break;
        }
    }

    /**
     * Defers dispatch to the main thread. The arguments are captured now, in posting order, so
     * STARTED, CONNECTED and the teardown events reach the listener in the order they were raised.
     */
    private void postEvent(final ServerEvents.EEvent event, final IComm client, final BluetoothDevice device, final IServer.EServerError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(event, client, device, error);
            }
        });
    }
}
