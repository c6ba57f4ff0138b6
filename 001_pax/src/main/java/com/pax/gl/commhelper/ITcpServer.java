package com.pax.gl.commhelper;

import java.net.Socket;
import java.util.List;

/**
 * TCP server that runs each accepted peer as a task of its listener.
 */
public interface ITcpServer {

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

        /**
         * @param ips "interface name-IPv4 address" of each non-loopback address
         * @param port the listening port
         */
        void onServerStarted(List<String> ips, int port);

        void onPeerConnected(IComm comm, Socket socket);

        void onServerShuttingDown();

        void onServerStopped();

        void onError(ServerError error);
    }

    void start();

    void shutdown();
}
