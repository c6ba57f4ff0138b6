package com.pax.gl.commhelper;

import android.bluetooth.BluetoothSocket;

/**
 * Classic bluetooth server that runs each accepted peer as a task of its listener.
 */
public interface IBtServer {

    /**
     * Events of the server; onPeerConnected runs on a worker thread, one per peer.
     */
    interface IListener {

        enum ServerError {
            ERROR_IS_SHUTTING_DOWN,
            ERROR_IS_RUNNING,
            ERROR_PARAM,
            ERROR_LISTENING,
        }

        void onServerStarted();

        void onPeerConnected(IComm comm, BluetoothSocket socket);

        void onServerShuttingDown();

        void onServerStopped();

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
