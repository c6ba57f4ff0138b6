/*
 * Drives the TCP and SSL clients from PaxGLComm against real loopback sockets, with a pool of
 * daemon threads accepting the peer end while the test thread calls connect. Each test binds a
 * server to an ephemeral port and submits accept to the pool before connecting. It then hands the
 * client and the accepted socket to exchange, which checks send, blocking and non-blocking
 * receive, the cancelled-receive code and disconnect, in that order. The SSL test builds its
 * server from a PKCS12 resource and checks that the client refuses that server with a default key
 * store but accepts it once the server certificate is its trust store. Error codes are checked
 * through expectCode, which requires a CommException with exactly the given code.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * TCP and SSL clients made by PaxGLComm against loopback peers (plain JVM: the clients need no
 * Android service).
 */
public class TcpSslClientTest {

    /**
     * Daemon threads keep a still-blocked accept or read from holding the JVM open; tearDown also
     * interrupts them through shutdownNow.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    private static PaxGLComm comm;

    @BeforeClass
    public static void setUp() {
        // One instance serves every test; a null context is passed because only the TCP and SSL
        // clients are used.
        comm = PaxGLComm.getInstance(null);
    }

    @AfterClass
    public static void tearDown() {
        pool.shutdownNow();
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Passes only when the runnable throws CommException with getErrCode equal to code; a normal
     * return reaches fail, and any other exception propagates out of the test.
     */
    static void expectCode(int code, ThrowingRunnable r) {
        try {
            r.run();
            fail("CommException " + code + " expected");
        } catch (CommException e) {
            assertEquals(code, e.getErrCode());
        }
    }

    /**
     * Lets lambdas and method references that throw the checked CommException be passed to
     * expectCode.
     */
    interface ThrowingRunnable {
        void run() throws CommException;
    }

    /** Exchanges data both ways, blocking and not, then cancel and disconnect. */
    static void exchange(IComm client, Socket peer) throws Exception {
        // A 10 s read timeout on the peer turns a missing send into a failure instead of a hang.
        peer.setSoTimeout(10000);
        OutputStream out = peer.getOutputStream();
        client.send(bytes("hello"));
        assertArrayEquals(bytes("hello"), peer.getInputStream().readNBytes(5));

        // Six bytes are written but only five are received, which leaves "!" buffered for the
        // non-blocking read below.
        out.write(bytes("world!"));
        out.flush();
        assertArrayEquals(bytes("world"), client.recv(5));
        // recvNonBlocking can return an empty array before the last byte arrives, so it is polled
        // for up to 3 s until something comes back.
        long end = System.currentTimeMillis() + 3000;
        byte[] rest = new byte[0];
        while (rest.length == 0 && System.currentTimeMillis() < end) {
            rest = client.recvNonBlocking();
        }
        assertArrayEquals(bytes("!"), rest);

        // For a connected client this helper must report code 7.
        assertEquals(7, BtTestSupport.cancelledRecvCode(client));

        client.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, client.getConnectStatus());
        // A read of -1 on the peer proves the client closed its side on disconnect.
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void tcpClientConnectsExchangesCancelsAndDisconnects() throws Exception {
        // Port 0 takes any free port; the backlog is 5 and the socket listens on loopback only.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ICommTcpClient client = comm.createTcpClient("127.0.0.1", server.getLocalPort());
            client.setConnectTimeout(3000);
            // The future yields the peer socket once this thread's connect has been accepted.
            Future<Socket> accepted = pool.submit(server::accept);
            client.connect();
            assertEquals(IComm.EConnectStatus.CONNECTED, client.getConnectStatus());
            try (Socket peer = accepted.get(5, TimeUnit.SECONDS)) {
                exchange(client, peer);
            }
            // after disconnect the calls refuse with their codes
            expectCode(2, () -> client.send(bytes("x")));
            expectCode(3, () -> client.recv(1));
            expectCode(3, client::recvNonBlocking);
        }
    }

    @Test
    public void connectToClosedPortFailsWithCode1() throws Exception {
        int port;
        // Binding and then closing a server yields a port that nothing listens on when connect
        // runs.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        ICommTcpClient client = comm.createTcpClient("127.0.0.1", port);
        client.setConnectTimeout(2000);
        // A refused connection must surface as code 1 and leave the status DISCONNECTED.
        expectCode(1, client::connect);
        assertEquals(IComm.EConnectStatus.DISCONNECTED, client.getConnectStatus());
    }

    @Test
    public void recvTimesOutResetDropsBufferedAndDataSentBeforePeerClosedIsReturned() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ICommTcpClient client = comm.createTcpClient("127.0.0.1", server.getLocalPort());
            Future<Socket> accepted = pool.submit(server::accept);
            client.connect();
            Socket peer = accepted.get(5, TimeUnit.SECONDS);
            // With nothing sent, recv(4) must return an empty array after about 400 ms rather than
            // throw; 390 allows for clock granularity and 3000 bounds the wait.
            client.setRecvTimeout(400);
            long t0 = System.currentTimeMillis();
            assertEquals(0, client.recv(4).length);
            long waited = System.currentTimeMillis() - t0;
            assertTrue("waited " + waited, waited >= 390 && waited < 3000);

            // reset drops what is buffered (the second byte arrived with the first)
            client.setRecvTimeout(5000);
            // Both bytes arrive together, so after recv(1) one "z" stays buffered, and reset must
            // discard it for the non-blocking read to come back empty.
            peer.getOutputStream().write(bytes("zz"));
            assertArrayEquals(bytes("z"), client.recv(1));
            client.reset();
            assertEquals(0, client.recvNonBlocking().length);

            peer.getOutputStream().write(bytes("cd"));
            // The peer closes right after writing; recv(4) still returns the two bytes sent before
            // the close, and only the next recv reports code 3.
            peer.close();
            assertArrayEquals(bytes("cd"), client.recv(4));
            expectCode(3, () -> client.recv(1));
            client.disconnect();
        }
    }

    @Test
    public void sslClientTrustsTheKeyStoreCertificateOnly() throws Exception {
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/com/pax/poscomm/net/loopback.p12")) {
            // The same password opens the PKCS12 file and the key inside it for the
            // KeyManagerFactory.
            serverKeys.load(in, "loopback".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(serverKeys, "loopback".toCharArray());
        SSLContext serverCtx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source take the JSSE defaults.
        serverCtx.init(kmf.getKeyManagers(), null, null);

        // An empty key store of the default type that holds only the server certificate, under
        // alias "server", serves as the client's trust store.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", serverKeys.getCertificate("loopback"));

        try (SSLServerSocket server = (SSLServerSocket) serverCtx.getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // platform trust only: the test certificate is refused
            ICommSslClient untrusting = comm.createSslClient("127.0.0.1", server.getLocalPort(),
                    comm.createSslKeyStore());
            untrusting.setConnectTimeout(5000);
            // Reading forces the server side of the handshake, which fails once the client aborts;
            // the exception is swallowed so the future completes normally.
            Future<?> refused = pool.submit(() -> {
                try (Socket s = server.accept()) {
                    s.getInputStream().read();
                } catch (Exception expected) {
                    // handshake fails on the client side
                }
                return null;
            });
            // With the default store the client rejects the certificate and connect reports code
            // 1; waiting on the server task frees the server socket for the next accept.
            expectCode(1, untrusting::connect);
            refused.get(10, TimeUnit.SECONDS);

            ISslKeyStore keyStore = comm.createSslKeyStore();
            keyStore.setTrustStore(trusted);
            ICommSslClient client = comm.createSslClient("127.0.0.1", server.getLocalPort(), keyStore);
            client.setConnectTimeout(5000);
            // startHandshake finishes TLS on the server side before the socket is returned, so
            // exchange deals only in application data.
            Future<Socket> accepted = pool.submit(() -> {
                SSLSocket s = (SSLSocket) server.accept();
                s.startHandshake();
                return s;
            });
            client.connect();
            try (Socket peer = accepted.get(10, TimeUnit.SECONDS)) {
                exchange(client, peer);
            }
        }
    }
}
