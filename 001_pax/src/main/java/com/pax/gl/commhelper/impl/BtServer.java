/*
 * Classic Bluetooth server: listens on the serial-port profile UUID (secure or insecure RFCOMM),
 * accepts peers on its own thread and hands each one to the listener as a SocketComm2. Peers past
 * maxConnections are closed at once and reported as ERROR_MAX_CONNECTION; a peer counts until its
 * IComm is disconnected. As in BleServer, every listener callback is posted to the main looper.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * start, stop and onAccepted all synchronize on the instance, so the accept thread's bookkeeping
 * never interleaves with a stop; the listener is called later, on the main looper, after the lock
 * has been released.
 */
class BtServer implements IServer {
    private static final String TAG = "CommBtServer";
    static final String serviceName = "BtServer";
    /**
     * The standard Serial Port Profile UUID, so clients looking for an SPP service find this
     * server through its service record.
     */
    static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Single process-wide server; only the arguments of the first getInstance call are used.
     */
    private static BtServer instance = null;

    private final Context context;
    private final IServer.IBtServerListener listener;
    private final int defaultMaxConnections = 6;
    private int maxConnections = defaultMaxConnections;
    /**
     * True selects listenUsingRfcommWithServiceRecord, whose link is authenticated and encrypted;
     * false selects the insecure variant, which needs neither.
     */
    private final boolean secure;

    /**
     * Non-null between a successful start() and the next stop().
     */
    private BluetoothServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Peers handed out so far; onAccepted drops the disconnected ones from it, and stop() empties
     * it.
     */
    private final List<SocketComm2> connections = new ArrayList<>();

    /**
     * Bound to the main looper, so callbacks run on the main thread in the order they were posted,
     * even when the accept thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Uses a secure listening socket.
     */
    public static synchronized BtServer getInstance(Context context, int maxTaskNum, IServer.IBtServerListener listener) {
        return getInstance(context, maxTaskNum, listener, true);
    }

    /**
     * Class-level synchronization makes two concurrent first calls create one server, not two.
     */
    public static synchronized BtServer getInstance(Context context, int maxTaskNum, IServer.IBtServerListener listener, boolean isSecure) {
        if (instance == null) {
            instance = new BtServer(context, maxTaskNum, listener, isSecure);
        }
        return instance;
    }

    private BtServer(Context context, int maxTaskNum, IServer.IBtServerListener listener, boolean isSecure) {
        // The application context is kept so that the long-lived singleton holds no Activity.
        this.context = context.getApplicationContext();
        // A maxTaskNum of zero or less keeps the default of 6.
        if (maxTaskNum > 0) {
            maxConnections = maxTaskNum;
        }
        this.listener = listener;
        this.secure = isSecure;
    }

    /**
     * Failures are reported as ERR_START through the listener; success as STARTED.
     */
    @Override
    public synchronized void start() {
        GLCommDebug.d(TAG, ">>>start");
        // A second start while listening is refused rather than opening another socket on the same
        // UUID.
        if (serverSocket != null) {
            reportError(EServerError.ERR_START, "ERR_SERVER_ALREADY_STARTED");
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            reportError(EServerError.ERR_START, "ERR_NO_MODULE");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            reportError(EServerError.ERR_START, "ERR_INIT_MODULE isEnabled:false Please turn on Bluetooth");
            return;
        }

        final BluetoothServerSocket server;
        try {
            if (secure) {
                server = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, sppUuid);
            } else {
                server = bluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(serviceName, sppUuid);
            }
        } catch (IOException e) {
            e.printStackTrace();
            reportError(EServerError.ERR_START, "listen error");
            return;
        }
        // Set only after listening succeeded, so a failed start leaves the server able to start
        // again.
        serverSocket = server;

        // The loop gets the socket as a local, so onAccepted can tell whether that socket is still
        // the current one after a stop, or after a stop and a new start.
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(server);
            }
        });
        acceptThread.start();
        // onAccepted needs this lock, so no CONNECTED can be posted before STARTED, even for a
        // peer that connects at once.
        postEvent(ServerEvents.EEvent.STARTED, null, null, null);
    }

    /**
     * Runs until accept fails, which is how stop() ends it (closing the socket, and interrupting
     * this thread for implementations whose close does not wake accept).
     */
    private void acceptLoop(BluetoothServerSocket server) {
        while (true) {
            BluetoothSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                GLCommDebug.d(TAG, "accept ended: " + e.getMessage());
                return;
            }
            // A stop in progress makes this call wait for the lock, after which it finds its
            // socket is no longer current.
            onAccepted(server, socket);
        }
    }

    /**
     * Example: with maxConnections 6 and six peers still CONNECTED, a seventh is closed and
     * ERROR_MAX_CONNECTION is posted; once one of the six is disconnected, the next peer is
     * accepted.
     */
    private synchronized void onAccepted(BluetoothServerSocket server, BluetoothSocket socket) {
        // Connections whose IComm has been disconnected no longer count.
        for (Iterator<SocketComm2> it = connections.iterator(); it.hasNext(); ) {
            if (it.next().getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
                it.remove();
            }
        }
        // The first test catches a peer accepted on a socket that stop() has already cleared or
        // replaced; that peer is closed without any error event.
        if (server != serverSocket || connections.size() >= maxConnections) {
            GLCommDebug.d(TAG, "clients size:" + connections.size() + " maxTaskNum:" + maxConnections);
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (server == serverSocket) {
                postEvent(ServerEvents.EEvent.ERROR, null, null, EServerError.ERROR_MAX_CONNECTION);
            }
            return;
        }
        // The listener owns this SocketComm2 from here on; disconnecting it frees its slot at the
        // next accept.
        SocketComm2 client = new SocketComm2(context, socket);
        connections.add(client);
        postEvent(ServerEvents.EEvent.CONNECTED, client, socket.getRemoteDevice(), null);
    }

    private void reportError(IServer.EServerError serverError, String errorMsg) {
        GLCommDebug.w(TAG, errorMsg);
        postEvent(ServerEvents.EEvent.ERROR, null, null, serverError);
    }

    /**
     * Stops accepting, then disconnects every peer; SHUTTINGDOWN is posted first and STOPPED last.
     */
    @Override
    public synchronized void stop() {
        GLCommDebug.d(TAG, ">>>stop");
        // Posted before anything is closed, so even stopping an idle server posts SHUTTINGDOWN and
        // then STOPPED.
        postEvent(ServerEvents.EEvent.SHUTTINGDOWN, null, null, null);
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
            acceptThread.interrupt();
            acceptThread = null;
        }

        // When one peer's disconnect throws, ERROR_IS_SHUTTING_DOWN is posted and the remaining
        // peers are still disconnected.
        for (SocketComm2 client : connections) {
            try {
                client.disconnect();
            } catch (CommException e) {
                e.printStackTrace();
                postEvent(ServerEvents.EEvent.ERROR, null, null, EServerError.ERROR_IS_SHUTTING_DOWN);
            }
        }
        connections.clear();
        GLCommDebug.d(TAG, "bt server stopped");
        postEvent(ServerEvents.EEvent.STOPPED, null, null, null);
    }

    private void dispatchEvent(ServerEvents.EEvent event, IComm client, BluetoothDevice device, IServer.EServerError error) {
        // With a null listener every event is dropped, but the server still accepts and closes
        // peers.
        if (listener == null) {
            return;
        }
        switch (event) {
            case STARTED:
                listener.onStarted();
                break;
            case CONNECTED:
                listener.onPeerConnected(client, device);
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
     * The arguments are captured by the Runnable; dispatch happens when the main looper reaches
     * it, not during this call.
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
