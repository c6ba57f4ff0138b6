/*
 * Runs a TCP accept loop on a background thread and passes each accepted socket to the listener
 * through a fixed-size worker pool. start creates the server thread, which checks port and
 * maxTaskNum, binds a ServerSocket, builds the pool and reports the local IPv4 addresses. Each
 * accepted connection becomes a pool task that calls onPeerConnected with a SocketComm wrapper.
 * shutdown works on its own thread: it stops the pool, waits for its tasks and then closes the
 * server socket, which makes the blocked accept fail and ends the server thread.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ITcpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;

class TcpServerImpl implements ITcpServer {
    private Context context;

    private int port;
    /**
     * Pool size: at most this many onPeerConnected callbacks run at once, and further connections
     * wait in the pool queue.
     */
    private int maxTaskNum;
    private IListener listener;

    private Thread shutdownThread;
    private Thread serverThread;

    private static final String TAG = TcpServerImpl.class.getSimpleName();
    /**
     * Written by the server thread and read by the shutdown thread; it stays null until the bind
     * succeeds.
     */
    ServerSocket serverSocket = null;
    ExecutorService workerPool = null;

    public TcpServerImpl(Context context, int port, int maxTaskNum, IListener listener) {
        this.context = context;
        this.port = port;
        this.maxTaskNum = maxTaskNum;
        this.listener = listener;
    }

    @Override
    public synchronized void start() {
        // A running shutdown blocks start; shutdownThread and serverThread are cleared when
        // shutdown finishes, and serverThread also when the server thread fails to start.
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

        // serverThread is assigned before this thread runs, so a second start made meanwhile gets
        // ERROR_IS_RUNNING.
        serverThread = new Thread(new Runnable() {//服务线程：创建serverSocket并accept
            @Override
            public void run() {
                // The check runs on the new thread, so start returns normally and the caller
                // learns of bad settings only through onError.
                if (port <= 0 || maxTaskNum <= 0) {
                    GLCommDebug.e(TAG, "server config error!");
                    synchronized (TcpServerImpl.this) {
                        serverThread = null;
                    }
                    if (listener != null) {
                        listener.onError(IListener.ServerError.ERROR_PARAM);
                    }
                    return;
                }

                try {
                    serverSocket = new ServerSocket(port);
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized (TcpServerImpl.this) {
                        serverThread = null;
                    }
                    if (listener != null) {
                        listener.onError(IListener.ServerError.ERROR_LISTENING);
                    }
                    return;
                }
                // Built only after the bind succeeds, with maxTaskNum threads.
                workerPool = Executors.newFixedThreadPool(maxTaskNum);

                //通知服务器正在运行
                if (listener != null) {
                    // Called on the server thread before the first accept.
                    listener.onServerStarted(getLocalIpAddresses(), port);
                }

                Socket socket = null;
                while (true) {
                    if (serverSocket.isClosed()) {
                        GLCommDebug.w(TAG, "server socket closed!");
                        return;
                    }
                    try {
                        // Blocks until a client connects or the server socket is closed, as
                        // shutdown does; that failure closes the socket and ends the thread,
                        // skipping the cleanup after the loop.
                        socket = serverSocket.accept();
                    } catch (Exception e) {
                        try {
                            serverSocket.close();
                        } catch (Exception ec) {
                            ec.printStackTrace();
                        }
                        return;
                    }
                    GLCommDebug.d(TAG, "accepted new socket");
                    // True only when a connection arrives after the pool is shut down but before
                    // the server socket is closed; the loop then exits and that socket is closed
                    // below.
                    if (workerPool.isShutdown()) {
                        GLCommDebug.w(TAG, "server is shuting down, do not launch new tasks!");
                        break;
                    } else {
                        final Socket socketPeer = socket;
                        workerPool.execute(new Runnable() {//为该连接分配一个线程处理
                            @Override
                            public void run() {
                                //将客户端连接通知给使用者
                                if (listener != null) {
                                    // The callback runs on a pool thread and holds it until it
                                    // returns, so shutdown waits for every such callback to
                                    // finish.
                                    listener.onPeerConnected(new SocketComm(context, socketPeer), socketPeer);
                                }
                            }
                        });
                    }
                }

                try {
                    serverSocket.close();
                    if (socket != null) {
                        socket.close();
                    }

                    try {
                        GLCommDebug.w(TAG, "wait executor terminate...");
                        while (!workerPool.isTerminated()) {
                            workerPool.awaitTermination(3, TimeUnit.SECONDS);
                        }
                        GLCommDebug.w(TAG, "executorService terminated, quit!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        serverThread.start();
    }

    @Override
    public synchronized void shutdown() {
        if (shutdownThread != null) {
            return;
        }
        shutdownThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Shutdown before the server socket exists returns at once, leaving any server
                // thread running; shutdownThread is cleared so later calls are taken.
                if (serverSocket == null) {
                    synchronized (TcpServerImpl.this) {
                        shutdownThread = null;
                    }
                    return;
                }
                GLCommDebug.w(TAG, "shutting down...");
                if (listener != null) {
                    listener.onServerShuttingDown();
                }
                // Tasks already queued still run, but the pool takes no new ones, and the accept
                // loop checks this flag before handing out more.
                workerPool.shutdown();
                try {
                    // awaitTermination returns after each 3-second slice, so the loop repeats
                    // until every pool task has ended; there is no overall limit.
                    while (!workerPool.isTerminated()) {
                        workerPool.awaitTermination(3, TimeUnit.SECONDS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Done only after the pool has drained; it makes the server thread's blocked
                    // accept throw, which ends that thread.
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Both fields are cleared in finally, so start is accepted again even if
                    // closing failed.
                    synchronized (TcpServerImpl.this) {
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

    /**
     * Gathers an entry for every non-loopback IPv4 address on every interface; a SocketException
     * ends the scan and returns what was gathered so far, possibly an empty list.
     */
    private static List<String> getLocalIpAddresses() {
        List<String> list = new ArrayList<String>();
        try {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nilist) {
                List<InetAddress> ialist = Collections.list(ni.getInetAddresses());
                for (InetAddress address : ialist) {
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        if (InetAddressUtils.isIPv4Address(hostAddress)) {
                            // Each entry is the interface display name, a hyphen, then the dotted
                            // address.
                            list.add(ni.getDisplayName() + "-" + hostAddress);
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return list;
    }
}
