/*
 * Runs a Bluetooth RFCOMM accept loop on one thread and tears it down on another. start() and
 * shutdown() are synchronized and coordinate through serverThread and shutdownThread: a set
 * shutdownThread blocks start() and a second shutdown(), and a set serverThread blocks a second
 * start(). Refused starts report onError on the caller's thread. All other callbacks come from the
 * server thread, the worker pool or the shutdown thread.
 */
package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.pax.gl.commhelper.IBtServer;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Classic Bluetooth counterpart of TcpServerImpl: an accept loop on its own thread listens on the
 * serial-port profile UUID, and each accepted socket is handed to the listener as a SocketComm2
 * on a fixed pool of maxTaskNum threads. Listener calls run on these threads.
 */
class LegacyBtServer implements IBtServer {
    private static final String TAG = LegacyBtServer.class.getSimpleName();

    private Context context;
    private int maxTaskNum;
    private IListener listener;

    /**
     * Set from shutdown() until the shutdown thread finishes its cleanup; start() is refused while
     * it is set.
     */
    private Thread shutdownThread;
    /**
     * Set by start() and cleared only by the shutdown thread, so it stays set even after serve()
     * has returned on its own.
     */
    private Thread serverThread;

    /**
     * Volatile because serve() assigns these on the server thread while the shutdown thread reads,
     * closes and clears them.
     */
    private volatile BluetoothServerSocket serverSocket = null;
    private volatile ExecutorService workerPool = null;

    public LegacyBtServer(Context context, int maxTaskNum, IListener listener) {
        this.context = context;
        this.maxTaskNum = maxTaskNum;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // Checked before serverThread, which is still set during shutdown, so a start in that
        // window reports IS_SHUTTING_DOWN rather than IS_RUNNING.
        if (shutdownThread != null) {
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_IS_SHUTTING_DOWN);
            }
            return;
        }
        if (serverThread != null) {
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_IS_RUNNING);
            }
            return;
        }

        // accept() blocks, so serving runs off the caller's thread; start() returns before the
        // socket listens, and onServerStarted marks readiness.
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        serverThread.start();
    }

    /**
     * Configuration and listening errors are reported through onError from the server thread,
     * which then ends; a later start() is refused until shutdown() has run.
     */
    private void serve() {
        if (maxTaskNum <= 0) {
            GLCommDebug.e(TAG, "server config error!");
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_PARAM);
            }
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null || !adapter.isEnabled()) {
                throw new IOException("bluetooth not available");
            }
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(BtServer.serviceName, BtServer.sppUuid);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(IListener.ServerError.ERROR_LISTENING);
            }
            return;
        }
        // With a fixed pool and its unbounded queue, extra peers wait rather than being refused:
        // with maxTaskNum 2, a third peer's task runs only once one of the first two
        // onPeerConnected calls returns.
        workerPool = Executors.newFixedThreadPool(maxTaskNum);

        if (listener != null) {
            listener.onServerStarted();
        }

        while (true) {
            final BluetoothSocket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // shutdown() closes serverSocket (and interrupts this thread), which ends accept.
                GLCommDebug.w(TAG, "accept ended: " + e.getMessage());
                return;
            }
            GLCommDebug.d(TAG, "accepted new socket");
            try {
                workerPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // The SocketComm2 is built on the pool thread, so a queued peer is
                            // wrapped only when a thread frees up.
                            listener.onPeerConnected(new SocketComm2(context, socket), socket);
                        }
                    }
                });
            } catch (Exception e) {
                // the pool is shutting down: the peer is not taken
                GLCommDebug.w(TAG, "server is shuting down, do not launch new tasks!");
                try {
                    // execute fails once the pool has been shut down; closing the socket keeps
                    // that peer from staying open unused.
                    socket.close();
                } catch (IOException ec) {
                    ec.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops accepting, lets running peer tasks end, then reports onServerStopped; start() works
     * again afterwards.
     */
    @Override
    public synchronized void shutdown() {
        if (shutdownThread != null) {
            return;
        }
        // Captured under the lock, so the shutdown thread joins the server thread that existed
        // when shutdown() was called.
        final Thread server = serverThread;
        // Joining and waiting for the pool can block for a long time, so they run on their own
        // thread and shutdown() returns at once.
        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                GLCommDebug.w(TAG, "shutting down...");
                if (listener != null) {
                    listener.onServerShuttingDown();
                }
                try {
                    if (serverSocket != null) {
                        // Closing the listening socket is what unblocks accept() in serve(), so
                        // the join below can return.
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (server != null) {
                        server.interrupt();
                        // Joining before shutting the pool ensures the accept loop has stopped
                        // calling execute.
                        server.join();
                    }
                    if (workerPool != null) {
                        workerPool.shutdown();
                        // Waits in 3-second steps until every queued and running onPeerConnected
                        // call has returned; a listener call that never returns keeps shutdown
                        // from finishing.
                        while (!workerPool.isTerminated()) {
                            workerPool.awaitTermination(3, TimeUnit.SECONDS);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Cleanup sits in finally, so it runs and onServerStopped is reported even
                    // when the waits are interrupted.
                    serverSocket = null;
                    workerPool = null;
                    // The thread fields are cleared under the same lock start() and shutdown()
                    // use, which lets start() run again.
                    synchronized (LegacyBtServer.this) {
                        shutdownThread = null;
                        serverThread = null;
                    }
                    if (listener != null) {
                        listener.onServerStopped();
                    }
                }
            }
        });
        shutdownThread.start();
    }
}
