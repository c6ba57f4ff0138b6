/*
 * Gives socket tests a scripted peer on the loopback address. The constructor starts a daemon
 * thread that accepts one connection at a time and sets a 10 s read timeout on it. The thread then
 * runs the test's Script, closes the socket and counts the connection. awaitServed polls that
 * count and rethrows the first script failure, while close ends the accept loop. Static helpers
 * build a network CommCfg and read or write text as ISO-8859-1, so each char is exactly one byte
 * on the wire.
 */
package com.pax.poscomm;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertTrue;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.net.config.NETCfg;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A test peer on 127.0.0.1: each connection it accepts is served in turn by a script on one daemon
 * thread, whose first failure is rethrown by awaitServed.
 */
public final class Loopback implements AutoCloseable {
    /**
     * Runs once per accepted connection; anything it throws, assertion errors included, is kept as
     * the peer's failure.
     */
    public interface Script {
        void serve(Socket socket) throws Exception;
    }

    /**
     * The accept loop and port() both use this socket; close() ends the loop by closing it.
     */
    private final ServerSocket server;
    /**
     * Counts finished connections, failed ones included; awaitServed reads it from the test
     * thread.
     */
    private final AtomicInteger served = new AtomicInteger();
    /**
     * Volatile because the peer thread writes it and the test thread reads it.
     */
    private volatile Throwable failure;

    public Loopback(ServerSocket server, Script script) {
        this.server = server;
        // The loop runs until close(): a pending accept then throws, the catch sees the server
        // closed, and the loop exits.
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    // Bounds each blocking read in a script, so a silent client fails the script
                    // instead of hanging the thread.
                    socket.setSoTimeout(10_000);
                    script.serve(socket);
                } catch (Throwable t) {
                    // Only the first failure is kept, and errors raised after close(), such as the
                    // interrupted accept, are ignored.
                    if (!server.isClosed() && failure == null) {
                        failure = t;
                    }
                }
                // Incremented after try-with-resources has closed the socket, so a count of n
                // means n connections are fully finished on the peer side.
                served.incrementAndGet();
            }
        });
        // A daemon thread cannot keep the JVM alive if a script never returns.
        thread.setDaemon(true);
        thread.start();
    }

    public static Loopback tcp(Script script) throws IOException {
        // Port 0 asks for a free port, the backlog is 5, and the socket is bound to loopback only.
        return new Loopback(new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), script);
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits (at most 10 s) until n connections have been served and rethrows a script failure. */
    public void awaitServed(int n) throws Exception {
        // Polls every 10 ms for at most 10 s, then checks the failure first, so a failing script
        // fails the test even when enough connections were counted.
        long end = System.currentTimeMillis() + 10_000;
        while (served.get() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        if (failure != null) {
            throw new AssertionError("peer failed", failure);
        }
        // If the deadline passed with fewer than n connections, the message shows how many were
        // served.
        assertTrue("peer served " + served.get() + " of " + n, served.get() >= n);
    }

    @Override
    public void close() throws IOException {
        // Closing the server makes the pending accept throw, which ends the peer thread's loop.
        server.close();
    }

    public static CommCfg netCfg(String type, int port, boolean json, int timeoutMs) {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication());
        NETCfg net = builder.createConnectConfig(type);
        net.setDestIP("127.0.0.1");
        net.setDestPort(String.valueOf(port));
        net.setPath("pos");
        net.setJson(json);
        return builder.setTimeout(timeoutMs).build();
    }

    /** Reads text (one char per byte) until it ends with end, or fails at end of stream. */
    public static String readUntil(InputStream in, String end) throws IOException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the end marker is consumed; for end "?k=v" it
        // stops right after the final 'v'.
        while (!new String(got.toByteArray(), ISO_8859_1).endsWith(end)) {
            int b = in.read();
            if (b < 0) {
                // On end of stream, the message shows what had arrived so far.
                throw new IOException("closed after " + new String(got.toByteArray(), ISO_8859_1));
            }
            got.write(b);
        }
        return new String(got.toByteArray(), ISO_8859_1);
    }

    /**
     * Blocks until the client closes its side.
     */
    public static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), ISO_8859_1);
    }

    public static void write(Socket socket, String text) throws IOException {
        OutputStream out = socket.getOutputStream();
        // ISO-8859-1 turns each char from 0 to 255 into one byte; the flush sends the bytes at
        // once.
        out.write(text.getBytes(ISO_8859_1));
        out.flush();
    }
}
