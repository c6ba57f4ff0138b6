/*
 * Runs the HTTPS and SSL channels against TLS servers on loopback. Before each test, the PKCS12
 * resource is copied to a temporary file and named as the JVM's default trust store through system
 * properties. serverContext loads the same file as the servers' key. After each test the
 * properties are cleared, the default hostname verifier is restored and the file is deleted. The
 * SSL test shows the channel consults HttpsURLConnection's default hostname verifier: a verifier
 * that rejects every host makes connect fail, and OkHostnameVerifier lets the exchange through.
 */
package com.pax.poscomm.net;

import static com.pax.poscomm.Loopback.netCfg;
import static com.pax.poscomm.Loopback.readUntil;
import static com.pax.poscomm.Loopback.write;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pax.poscomm.Loopback;
import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.ProxyUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * HTTPS and SSL channels against loopback TLS servers holding the test certificate loopback.p12
 * (self-signed, SAN 127.0.0.1), which the tests make the default trust store.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SecureChannelTest {
    /**
     * Used both to open the store and to unlock its key.
     */
    private static final String PASSWORD = "loopback";
    private File store;
    private HostnameVerifier savedVerifier;

    @Before
    public void trustTestCertificate() throws Exception {
        // The trust store property takes a file path, so the resource found next to this class is
        // copied out to a real file first.
        store = File.createTempFile("loopback", ".p12");
        try (InputStream in = getClass().getResourceAsStream("loopback.p12")) {
            java.nio.file.Files.copy(in, store.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // Points the JSSE default trust managers at the test certificate, so the channels accept
        // the loopback servers.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        // Saved here because the SSL test replaces the process-wide default verifier.
        savedVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @After
    public void restore() {
        // Clearing the properties and restoring the verifier keeps later tests in the same JVM on
        // platform defaults.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        HttpsURLConnection.setDefaultHostnameVerifier(savedVerifier);
        store.delete();
    }

    private SSLContext serverContext() throws Exception {
        // The PKCS12 store holds key and certificate, and the KeyManagerFactory turns them into
        // the server's key managers.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        // Null trust managers and null randomness select the defaults; the servers ask for no
        // client certificate.
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Every request here uses the SSL type, the HTTPS test included.
     */
    private static CommRequest request(String data) {
        CommRequest request = CommRequest.createRequest("SSL");
        request.setData(data);
        return request;
    }

    /**
     * max bounds the bytes one read may return; negative results come back as their number in
     * text.
     */
    private static String read(BaseProxy proxy, int max) {
        CommResponse response = CommResponse.createResponse("SSL");
        response.setReadByBuffer(new byte[512], max);
        int n = proxy.read(response);
        return n < 0 ? String.valueOf(n) : new String(response.getRecvBuffer(), 0, n, ISO_8859_1);
    }

    @Test
    public void httpsChannelPostsJsonOverTls() throws Exception {
        // Port 0 picks a free port on loopback.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        server.createContext("/pos", exchange -> {
            // The handler answers with "got " plus the request body, so the reply proves what
            // arrived.
            byte[] reply = ("got " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // The json flag makes the channel POST JSON; 10 s leaves room for the TLS handshake.
            BaseProxy https = ProxyUtils.getProxy(netCfg("HTTPS", server.getAddress().getPort(), true, 10_000));
            assertEquals(0, https.connect());
            assertEquals(0, https.write(request("{\"b\":2}")));
            String reply = read(https, 512);
            // The reply has the same layout as on the plain HTTP channel: status line with a bare
            // "\n", headers, blank CRLF line and body.
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n") && reply.endsWith("\r\n\r\ngot {\"b\":2}"));
            https.disconnect();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sslChannelExchangesOverTlsOnceTheHostIsVerified() throws Exception {
        // The server socket comes from the TLS context, so each accepted connection handshakes,
        // and Loopback serves the refused client and the accepted one in turn.
        try (Loopback peer = new Loopback(serverContext().getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress()), s -> {
            // readUntil stops at the first text ending in "o"; for "hello" that is the whole word,
            // and only then is "world" written.
            try {
                if (readUntil(s.getInputStream(), "o").equals("hello")) {
                    write(s, "world");
                }
            } catch (java.io.IOException closedByRefusingClient) {
                // the first client hangs up after the handshake
            }
        })) {
            // the channel asks the platform's default hostname verifier, and refuses a host it rejects
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> false);
            // The handshake is made, but the rejecting verifier makes connect return -50. The
            // peer's read then fails with an IOException, which the script catches, so the
            // connection counts as served without a failure.
            BaseProxy refused = ProxyUtils.getProxy(netCfg("SSL", peer.port(), false, 10_000));
            assertEquals(-50, refused.connect());
            // The first connection must be finished before the verifier is swapped and the second
            // client connects.
            peer.awaitServed(1);

            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            BaseProxy ssl = ProxyUtils.getProxy(netCfg("SSL", peer.port(), false, 10_000));
            assertEquals(0, ssl.connect());
            assertEquals(0, ssl.write(request("hello")));
            StringBuilder got = new StringBuilder();
            // Up to 50 reads, each asking only for the bytes still missing: after "wor", a read
            // may return at most 2. Error results begin with "-" and add nothing.
            for (int i = 0; i < 50 && got.length() < 5; i++) {
                String part = read(ssl, 5 - got.length());
                got.append(part.startsWith("-") ? "" : part);
            }
            assertEquals("world", got.toString());
            // Disconnecting ends the peer's second connection, so both connections are counted.
            ssl.disconnect();
            peer.awaitServed(2);
        }
    }
}
