package com.pax.gl.commhelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;

/**
 * A server that accepts peers and hands each one on as an IComm.
 */
public interface IServer {

    /**
     * Errors reported through a listener's onError.
     */
    enum EServerError {
        ERR_START,
        ERROR_IS_SHUTTING_DOWN,
        ERROR_MAX_CONNECTION,
    }

    /**
     * Events of the BLE server.
     */
    interface IBleServerListener {
        void onStarted();

        void onPeerConnected(IComm client, BluetoothGattServer gattServer, BluetoothDevice device);

        void onPeerDisconnected(IComm client, BluetoothGattServer gattServer, BluetoothDevice device);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    /**
     * Events of the classic bluetooth server.
     */
    interface IBtServerListener {
        void onStarted();

        void onPeerConnected(IComm client, BluetoothDevice device);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    /**
     * Events of the TCP server.
     */
    interface ITcpServerListener {
        void onStarted();

        void onPeerConnected(IComm client);

        void onShuttingDown();

        void onStopped();

        void onError(EServerError error);
    }

    void start();

    void stop();
}
