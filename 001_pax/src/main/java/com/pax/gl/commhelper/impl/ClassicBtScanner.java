package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IBtScanner;

import java.util.ArrayList;

/**
 * Process-wide singleton for classic Bluetooth discovery. setContext must be called before start,
 * because the discovery broadcasts are received through the context. Found devices and the end of
 * the scan reach the listener on the main thread, where the broadcasts are delivered.
 */
class ClassicBtScanner implements IBtScanner {
    private static final String TAG = "ClassicBtScan";
    private static ClassicBtScanner instance;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private IBtScannerListener listener;
    /**
     * Non-null while a scan runs; it also serves as the busy flag.
     */
    private BroadcastReceiver discoveryReceiver;
    private ArrayList<IBtDevice> scannedDevices = new ArrayList<>();

    private final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            GLCommDebug.d(TAG, "scan timeout");
            finish();
        }
    };

    private ClassicBtScanner() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static synchronized ClassicBtScanner getInstance() {
        if (instance == null) {
            instance = new ClassicBtScanner();
        }
        return instance;
    }

    /**
     * Discovery ends after timeout seconds, on stop(), or when the adapter reports that discovery
     * finished, whichever comes first; each way onFinished is called once.
     */
    @Override
    public synchronized void start(IBtScannerListener btScanListener, int timeout) {
        if (discoveryReceiver != null) {
            GLCommDebug.w(TAG, "Scanning is already in progress, ignore current operation!");
            return;
        }
        GLCommDebug.d(TAG, "start classic scanning...");

        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            GLCommDebug.e(TAG, "no bluetooth or not enabled");
            if (btScanListener != null) {
                btScanListener.onFinished();
            }
            return;
        }

        listener = btScanListener;
        scannedDevices.clear();
        // A discovery left running is cancelled before the receiver is registered, so its end is
        // not taken for the end of this scan.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        discoveryReceiver = new DiscoveryReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(discoveryReceiver, filter);

        if (!adapter.startDiscovery()) {
            GLCommDebug.e(TAG, "startDiscovery failed");
            finish();
            return;
        }
        handler.postDelayed(stopScanTask, timeout * 1000L);
    }

    @Override
    public synchronized void stop() {
        finish();
    }

    /**
     * Ends a running scan: the receiver and the pending timeout are removed before discovery is
     * cancelled, so the cancel's own broadcast reports nothing a second time.
     */
    private synchronized void finish() {
        if (discoveryReceiver == null) {
            return;
        }
        handler.removeCallbacks(stopScanTask);
        context.unregisterReceiver(discoveryReceiver);
        discoveryReceiver = null;
        adapter.cancelDiscovery();
        scannedDevices.clear();

        IBtScannerListener l = listener;
        listener = null;
        if (l != null) {
            l.onFinished();
        }
    }

    private synchronized void onFound(BluetoothDevice device, String name, int rssi) {
        // Duplicates are matched by address; only the first report of each device is passed on.
        for (IBtDevice dev : scannedDevices) {
            if (dev.getIdentifier().equals(device.getAddress())) {
                return;
            }
        }
        GLCommDebug.d(TAG, "found, name: " + name + " mac: " + device.getAddress());
        ScannedDevice btDevice = new ScannedDevice(name, device.getAddress(), rssi);
        scannedDevices.add(btDevice);
        if (listener != null) {
            listener.onDiscovered(btDevice);
        }
    }

    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                // The name may not be resolved yet; the broadcast's own name is used then.
                String name = device.getName();
                if (name == null) {
                    name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                }
                onFound(device, name, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                GLCommDebug.d(TAG, "discovery finished");
                finish();
            }
        }
    }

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
