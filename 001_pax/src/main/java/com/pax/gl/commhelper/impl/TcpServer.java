/*
 * Binds a ServerSocketChannel and runs a daemon accept thread that counts, refuses or hands on
 * peers. acceptLoop and stop() share the peers list under its own monitor, while start() and
 * stop() are synchronized on the server. The loop receives the channel and pool as arguments, so
 * stop() can null the fields without disturbing it. onPeerConnected runs on pool threads,
 * ERROR_MAX_CONNECTION on the accept thread, and the other callbacks on the caller of start() or
 * stop().
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP server: an accept thread takes peers while fewer than maxTasks of them are connected (a
 * peer counts until its IComm is disconnected) and hands each one on as a non-blocking
 * SocketChannelComm through onPeerConnected, on a thread of its own. A peer past the limit is
 * closed and ERROR_MAX_CONNECTION reported. stop() closes the listening socket and every peer.
 */
class TcpServer implements IServer {

    private static final String TAG = TcpServer.class.getSimpleName();

    private final Context context;
    private final int port;
    private final int maxTasks;
    private final ITcpServerListener listener;

    /**
     * Non-null exactly while the server runs; start() refuses and stop() acts on that.
     */
    private ServerSocketChannel serverChannel;
    private Thread acceptThread;
    private ExecutorService workers;
    /**
     * Guarded by synchronized(peers) rather than the server lock, so the accept thread never waits
     * on start() or stop().
     */
    private final List<IComm> peers = new ArrayList<IComm>();

    public TcpServer(Context context, int port, int maxTasks, ITcpServerListener listener) {
        this.context = context;
        this.port = port;
        this.maxTasks = maxTasks;
        this.listener = listener;
    }

    /**
     * Failures (already started, bad port or limit, port not free) are reported as ERR_START;
     * success as onStarted once the port listens.
     */
    @Override
    public synchronized void start() {
        GLCommDebug.d(TAG, ">>>start port=" + port + " max=" + maxTasks);
        if (serverChannel != null) {
            reportError(EServerError.ERR_START);
            return;
        }
        // Port 0 is refused as well, so the OS never picks the port.
        if (port <= 0 || port > 65535 || maxTasks <= 0) {
            GLCommDebug.e(TAG, "server config error!");
            reportError(EServerError.ERR_START);
            return;
        }
        final ServerSocketChannel channel;
        try {
            channel = ServerSocketChannel.open();
            // Set before bind so that a restart right after stop() can rebind a port whose old
            // connections still linger.
            channel.socket().setReuseAddress(true);
            channel.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            GLCommDebug.e(TAG, "listen failed: " + e);
            reportError(EServerError.ERR_START);
            return;
        }
        serverChannel = channel;
        // The pool does not limit concurrent onPeerConnected calls; the peer count does. Daemon
        // threads do not keep the process alive.
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "TcpServerPeer");
            t.setDaemon(true);
            return t;
        });
        final ExecutorService pool = workers;
        acceptThread = new Thread(() -> acceptLoop(channel, pool), "TcpServerAccept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        if (listener != null) {
            listener.onStarted();
        }
    }

    private void acceptLoop(ServerSocketChannel channel, ExecutorService pool) {
        while (true) {
            SocketChannel peer;
            try {
                // Blocks until a peer arrives; stop() closing the channel makes it throw, which
                // ends the loop.
                peer = channel.accept();
            } catch (IOException e) {
                GLCommDebug.d(TAG, "accept ends: " + e);
                return;
            }
            final SocketChannelComm comm;
            synchronized (peers) {
                // Dead peers are pruned before counting. With maxTasks 2 and one of two peers
                // disconnected, one is left, 1 < 2, and the new peer is taken.
                Iterator<IComm> it = peers.iterator();
                while (it.hasNext()) {
                    if (it.next().getConnectStatus() != IComm.EConnectStatus.CONNECTED) {
                        it.remove();
                    }
                }
                if (peers.size() >= maxTasks) {
                    GLCommDebug.w(TAG, "max connections " + maxTasks + " reached, peer refused");
                    try {
                        peer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    reportError(EServerError.ERROR_MAX_CONNECTION);
                    continue;
                }
                // A peer that cannot be made non-blocking is neither counted nor reported.
                try {
                    peer.configureBlocking(false);
                } catch (IOException e) {
                    e.printStackTrace();
                    continue;
                }
                comm = new SocketChannelComm(context, peer);
                // Added under the lock, so the next count includes it and stop() will disconnect
                // it.
                peers.add(comm);
            }
            GLCommDebug.d(TAG, "accepted new peer");
            if (listener != null) {
                // Called outside the lock on a pool thread, so a long-running handler delays
                // neither accepting nor counting.
                pool.execute(() -> listener.onPeerConnected(comm));
            }
        }
    }

    /**
     * Reports onShuttingDown, closes the listening socket and disconnects every peer, then reports
     * onStopped. Does nothing when the server is not running.
     */
    @Override
    public synchronized void stop() {
        GLCommDebug.d(TAG, ">>>stop");
        if (serverChannel == null) {
            return;
        }
        if (listener != null) {
            listener.onShuttingDown();
        }
        try {
            serverChannel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Bounded to 3 seconds so stop() cannot hang; once the loop has exited, no peer can be
            // added after the list is cleared below.
            acceptThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (peers) {
            for (IComm comm : peers) {
                try {
                    comm.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            peers.clear();
        }
        // Lets running onPeerConnected calls finish without waiting for them.
        workers.shutdown();
        // Clearing serverChannel lets a later start() bind again.
        serverChannel = null;
        acceptThread = null;
        workers = null;
        GLCommDebug.d(TAG, "tcp server stopped");
        if (listener != null) {
            listener.onStopped();
        }
    }

    private void reportError(EServerError error) {
        if (listener != null) {
            listener.onError(error);
        }
    }
}
