/*
 * Scans for BLE devices as a process-wide singleton and reports each named, newly seen LE or
 * dual-mode device to a listener on the handler's thread. start checks for BLE support and an
 * enabled adapter, then begins the scan on a short-lived thread. A delayed task ends the scan
 * after the timeout in seconds, unless stop ends it first. Both paths report onFinished and then
 * clear the found devices and scanThread, which lets the next start go ahead. setContext must be
 * called before start, because the context is used to check BLE support and to get the adapter.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pax.gl.commhelper.IBtScanner;

import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("NewApi")
class BleScanner implements IBtScanner {
    private Context context;
    private static BleScanner instance;

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, and discovery
     * and timeout callbacks run there.
     */
    private Handler handler = new Handler();
    private BluetoothAdapter adapter;
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Non-null while a scan is starting or running; start refuses to begin another until
     * resetState clears it.
     */
    private Thread scanThread;
    private IBtScannerListener listener;
    private Runnable stopScanTask;
    private long scanTimeout;
    // scan callbacks add to it while the handler thread or stop() clear it
    private CopyOnWriteArrayList<IBtDevice> scannedDevices;

    private BleScanner() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static synchronized BleScanner getInstance() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    @Override
    public synchronized void start(final IBtScannerListener btScanListener, int timeout) {
        if (scanThread != null) {
            GLCommDebug.w("BluetoothLeScan", "Scanning is already in progress, ignore current operation!");
            return;
        }

        GLCommDebug.d("BluetoothLeScan", "start Ble scanning...");

        scannedDevices = new CopyOnWriteArrayList<>();

        scanTimeout = timeout;
        this.listener = btScanListener;

        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Devices with no name yet are skipped without being recorded, so a later result
                // for the same address can still be reported.
                if (device.getName() == null || device.getName().isEmpty()) {
                    GLCommDebug.w("BluetoothLeScan", "scanned device " + device.getAddress() + " with empty name (" + device.getName() + "), ignore it, may report later!");
                    //ignore
                    return;
                }

                // The address is the identity, so each device is reported at most once per scan.
                for (IBtDevice dev : scannedDevices) {
                    if (dev.getIdentifier().equals(device.getAddress())) {
                        GLCommDebug.w("BluetoothLeScan", device.getName() + "  " + device.getAddress() + " already scanned! ignore it");
                        return;
                    }
                }

                int deviceType = device.getType();

                if (deviceType == BluetoothDevice.DEVICE_TYPE_LE) {
                    GLCommDebug.d("BluetoothLeScan", "Is Le, name: " + device.getName() + " mac: " + device.getAddress());
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL) {
                    GLCommDebug.d("BluetoothLeScan", "Is Dual, name: " + device.getName() + " mac: " + device.getAddress());
                } else if (deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
                    GLCommDebug.w("BluetoothLeScan", "Is Classic, name: " + device.getName() + " mac: " + device.getAddress());
                    return;
                } else {
                    GLCommDebug.w("BluetoothLeScan", "Unknow type");
                    return;
                }

                final ScannedDevice btDevice = new ScannedDevice(device.getName(), device.getAddress(), rssi);
                scannedDevices.add(btDevice);

                if (btScanListener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            btScanListener.onDiscovered(btDevice);
                        }
                    });
                }
            }
        };

        // On each early exit the listener hears onFinished at once, and scanThread stays null, so
        // start can be retried.
        if (!BluetoothLeClient.checkBleSupported(context)) {
            GLCommDebug.e("BluetoothLeScan", "the system not support ble");
            btScanListener.onFinished();
            return;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            btScanListener.onFinished();
            return;
        }

        if (!adapter.isEnabled()) {
            GLCommDebug.e("BluetoothLeScan", "please enable bt firstly!");
            btScanListener.onFinished();
            return;
        }

        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A stop() that came before this thread ran has cleared scanThread, and then no
                // scan starts.
                synchronized (BleScanner.this) {
                    if (scanThread == Thread.currentThread()) {
                        setScanning(true);
                    }
                }
            }
        });
        scanThread.start();
    }

    @Override
    public synchronized void stop() {
        if (adapter != null) {
            setScanning(false);
            adapter.cancelDiscovery();

            resetState();
        }
    }

    private void setScanning(boolean enable) {
        if (enable) {
            // When this runs after scanTimeout seconds, it ends the scan like stop does; a timeout
            // of 10 posts it with a delay of 10000 ms.
            stopScanTask = new Runnable() {
                @Override
                public void run() {
                    adapter.stopLeScan(scanCallback);
                    listener.onFinished();
                    resetState();
                }
            };
            // The timeout is posted before the scan starts, so every started scan has a pending
            // end.
            handler.postDelayed(stopScanTask, scanTimeout * 1000);

            adapter.startLeScan(scanCallback);
        } else {
            adapter.stopLeScan(scanCallback);
            handler.removeCallbacks(stopScanTask);
            listener.onFinished();
            resetState();
        }
    }

    /**
     * Clearing scanThread here is what lets start accept a new scan.
     */
    private void resetState() {
        if (scannedDevices != null) {
            scannedDevices.clear();
        }

        if (scanThread != null) {
            scanThread = null;
        }
    }

    /**
     * Stores the name, address and signal strength from one scan result; the address is the
     * identifier used to spot duplicates.
     */
    private class ScannedDevice implements IBtDevice {
        private String name;
        private String identifier;
        private int rssi;

        public ScannedDevice(String name, String identifier, int RSSI) {
            this.name = name;
            this.identifier = identifier;
            this.rssi = RSSI;

        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIdentifier() {
            return identifier;
        }

        @Override
        public int getRSSI() {
            return rssi;
        }
    }
}
