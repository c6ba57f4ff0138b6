package com.pax.gl.commhelper.impl;

import static com.pax.gl.commhelper.impl.TcpSslClientTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ITcpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The legacy ITcpServer and the IServer TCP server made by PaxGLComm, with loopback clients.
 */
public class TcpServerTest {

    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    private Object next() throws InterruptedException {
        Object e = events.poll(10, TimeUnit.SECONDS);
        if (e == null) {
            throw new AssertionError("no event");
        }
        return e;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static Socket connect(int port) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
        s.setSoTimeout(10000);
        return s;
    }

    /** Echoes what the peer sends, uppercased, then waits for release before ending the task. */
    private class LegacyListener implements ITcpServer.IListener {
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public void onServerStarted(List<String> ips, int port) {
            events.add("started:" + port);
        }

        @Override
        public void onPeerConnected(IComm comm, Socket socket) {
            events.add("peer");
            try {
                byte[] got = comm.recv(3);
                comm.send(new String(got, "US-ASCII").toUpperCase().getBytes("US-ASCII"));
                release.await(10, TimeUnit.SECONDS);
                comm.disconnect();
            } catch (Exception e) {
                events.add(e);
            }
        }

        @Override
        public void onServerShuttingDown() {
            events.add("shutting");
        }

        @Override
        public void onServerStopped() {
            events.add("stopped");
        }

        @Override
        public void onError(ServerError error) {
            events.add(error);
        }
    }

    @Test
    public void legacyServerServesPeersAsTasksUpToMaxThenShutsDown() throws Exception {
        int port = freePort();
        LegacyListener listener = new LegacyListener();
        ITcpServer server = PaxGLComm.getInstance(null).createTcpServer(port, 1, listener);
        server.start();
        assertEquals("started:" + port, next());
        server.start();
        assertEquals(ITcpServer.IListener.ServerError.ERROR_IS_RUNNING, next());

        try (Socket a = connect(port); Socket b = connect(port)) {
            assertEquals("peer", next());
            a.getOutputStream().write(bytes("abc"));
            assertArrayEquals(bytes("ABC"), a.getInputStream().readNBytes(3));
            // one task at a time: the second peer waits until the first task ends
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
            b.getOutputStream().write(bytes("xyz"));
            listener.release.countDown();
            assertEquals(-1, a.getInputStream().read());
            assertEquals("peer", next());
            assertArrayEquals(bytes("XYZ"), b.getInputStream().readNBytes(3));
            assertEquals(-1, b.getInputStream().read());
        }
        server.shutdown();
        assertEquals("shutting", next());
        assertEquals("stopped", next());
    }

    @Test
    public void legacyServerReportsBadParamAndBusyPortThenStartsOnceFree() throws Exception {
        ITcpServer bad = PaxGLComm.getInstance(null).createTcpServer(0, 1, new LegacyListener());
        bad.start();
        assertEquals(ITcpServer.IListener.ServerError.ERROR_PARAM, next());
        ITcpServer s;
        int port;
        try (ServerSocket busy = new ServerSocket(0)) {
            port = busy.getLocalPort();
            s = PaxGLComm.getInstance(null).createTcpServer(port, 1, new LegacyListener());
            s.start();
            assertEquals(ITcpServer.IListener.ServerError.ERROR_LISTENING, next());
            // a shutdown with no server socket open ends without events
            s.shutdown();
            Thread shutdown = getField(s, "shutdownThread");
            if (shutdown != null) {
                shutdown.join(10000);
            }
        }
        s.start();
        assertEquals("started:" + port, next());
        s.shutdown();
        assertEquals("shutting", next());
        assertEquals("stopped", next());
    }

    private class Listener implements IServer.ITcpServerListener {
        @Override
        public void onStarted() {
            events.add("started");
        }

        @Override
        public void onPeerConnected(IComm client) {
            events.add(client);
        }

        @Override
        public void onShuttingDown() {
            events.add("shutting");
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }

        @Override
        public void onError(IServer.EServerError error) {
            events.add(error);
        }
    }

    @Test
    public void serverHandsPeersOnRefusesPastMaxAndStops() throws Exception {
        int port = freePort();
        IServer server = PaxGLComm.getInstance(null).createTcpServer(port, 1, new Listener());
        server.start();
        assertEquals("started", next());
        server.start();
        assertEquals(IServer.EServerError.ERR_START, next());

        try (Socket a = connect(port)) {
            IComm peer = (IComm) next();
            assertEquals(IComm.EConnectStatus.CONNECTED, peer.getConnectStatus());
            a.getOutputStream().write(bytes("ping"));
            peer.setRecvTimeout(5000);
            assertArrayEquals(bytes("ping"), peer.recv(4));
            peer.send(bytes("pong"));
            assertArrayEquals(bytes("pong"), a.getInputStream().readNBytes(4));

            try (Socket b = connect(port)) {
                assertEquals(IServer.EServerError.ERROR_MAX_CONNECTION, next());
                assertEquals(-1, b.getInputStream().read());
            }
            // a disconnected peer frees its place
            peer.disconnect();
            assertEquals(-1, a.getInputStream().read());
        }
        try (Socket c = connect(port)) {
            IComm peer = (IComm) next();
            server.stop();
            assertEquals("shutting", next());
            assertEquals("stopped", next());
            assertEquals(IComm.EConnectStatus.DISCONNECTED, peer.getConnectStatus());
            assertEquals(-1, c.getInputStream().read());
        }
        // the port is free again
        new ServerSocket(port).close();
    }

    @Test
    public void serverRefusesBadParamsAndBusyPort() throws Exception {
        IServer bad = PaxGLComm.getInstance(null).createTcpServer(freePort(), 0, new Listener());
        bad.start();
        assertEquals(IServer.EServerError.ERR_START, next());
        try (ServerSocket busy = new ServerSocket(0)) {
            IServer s = PaxGLComm.getInstance(null).createTcpServer(busy.getLocalPort(), 1, new Listener());
            s.start();
            assertEquals(IServer.EServerError.ERR_START, next());
            s.stop();
            assertTrue(events.isEmpty());
        }
    }
}
