/*
 * Runs the network channels end to end against loopback peers. The TCP test takes NET_tcp from
 * ProxyUtils.getConnectImpl and exchanges data, then reads again until the -12 timeout. It also
 * connects to a port with no listener, which gives -50. The HTTP proxy from ProxyUtils.getProxy
 * posts JSON when the json flag is set and returns status line, headers and body as one reply,
 * readable only once. With the flag off, it writes the URL text and the data straight onto the
 * socket and hands back the peer's bytes unchanged.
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
import com.pax.poscomm.net.tcp.NET_tcp;
import com.pax.poscomm.utils.ProxyUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The TCP and HTTP channels, found by ProxyUtils from a CommCfg as the proxies find them. */
@RunWith(RobolectricTestRunner.class)
public class NetChannelTest {

    /**
     * The type string selects the request class through createRequest.
     */
    private static CommRequest request(String type, String data) {
        CommRequest request = CommRequest.createRequest(type);
        request.setData(data);
        return request;
    }

    /**
     * Reads into a 512-byte buffer; a negative result is returned as its number in text, so errors
     * compare as strings such as "-200".
     */
    private static String read(BaseProxy proxy) {
        CommResponse response = CommResponse.createResponse("HTTP");
        response.setReadByBuffer(new byte[512]);
        int n = proxy.read(response);
        return n < 0 ? String.valueOf(n) : new String(response.getRecvBuffer(), 0, n, ISO_8859_1);
    }

    @Test
    public void tcpChannelConnectsWritesReadsResetsAndDisconnects() throws Exception {
        try (Loopback peer = Loopback.tcp(s -> {
            // 0xFF goes out as one byte: the framing's charset maps each char to one byte
            assertEquals("ping\u00ff", readUntil(s.getInputStream(), "\u00ff"));
            write(s, "pong");
            // The peer then waits for the client's disconnect, which ends its stream with -1.
            assertEquals(-1, s.getInputStream().read());
        })) {
            // The 300 ms timeout bounds each read, so a read that finds nothing returns -12
            // quickly.
            NET_tcp tcp = ProxyUtils.getConnectImpl(netCfg("TCP", peer.port(), false, 300));
            assertEquals(0, tcp.connect());
            assertEquals(0, tcp.write(request("TCP", "ping\u00ff")));
            CommResponse response = CommResponse.createResponse("TCP");
            // The 8-byte buffer is read at most 4 bytes at a time.
            response.setReadByBuffer(new byte[8], 4);
            StringBuilder got = new StringBuilder();
            // TCP may deliver "pong" in pieces, and a read before it arrives times out with -12;
            // Math.max(n, 0) makes such a read add nothing.
            while (got.length() < 4) {
                int n = tcp.read(response);
                assertTrue("read " + n, n > 0 || n == -12);
                got.append(new String(response.getRecvBuffer(), 0, Math.max(n, 0), ISO_8859_1));
            }
            assertEquals("pong", got.toString());
            // After reset the channel must report nothing ready to read.
            tcp.reset();
            assertEquals(false, tcp.ready());
            // nothing more comes: the read ends after the timeout with -12
            assertEquals(-12, tcp.read(response));
            // The disconnect closes the socket, so the peer's final read sees -1 and its script
            // completes for awaitServed.
            tcp.disconnect();
            peer.awaitServed(1);
        }
        // A free port is taken and released at once, so nothing listens on it and the connect is
        // refused with -50.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = s.getLocalPort();
        }
        assertEquals(-50, ((NET_tcp) ProxyUtils.getConnectImpl(netCfg("TCP", closedPort, false, 300))).connect());
    }

    @Test
    public void httpChannelPostsJsonThroughOkHttpAndSendsRawUrlText() throws Exception {
        // The handler echoes method, content type and body, so the reply shows exactly what the
        // channel sent.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pos", exchange -> {
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            // The json flag true makes the channel POST the data as JSON; the timeout is 3000 ms.
            BaseProxy json = ProxyUtils.getProxy(netCfg("HTTP", server.getAddress().getPort(), true, 3000));
            assertEquals(0, json.connect());
            assertEquals(0, json.write(request("HTTP", "{\"a\":1}")));
            String reply = read(json);
            // The reply starts with the status line ending in a bare "\n", then carries the
            // headers, a blank CRLF line and the echoed body.
            assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\n"));
            assertTrue(reply, reply.endsWith("\r\n\r\nPOST application/json; charset=utf-8 {\"a\":1}"));
            // each reply is read once
            assertEquals("-200", read(json));
            json.disconnect();
        } finally {
            server.stop(0);
        }

        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals("http://127.0.0.1:" + s.getLocalPort() + "?k=v", readUntil(s.getInputStream(), "?k=v"));
            write(s, "HTTP/1.1 200 OK\r\n\r\nok");
        })) {
            // The json flag false selects the raw mode.
            BaseProxy raw = ProxyUtils.getProxy(netCfg("HTTP", peer.port(), false, 3000));
            assertEquals(0, raw.connect());
            assertEquals(0, raw.write(request("HTTP", "k=v")));
            // Waiting until the peer is done makes sure the whole reply was written before the
            // read.
            peer.awaitServed(1);
            // The raw reply comes back byte for byte.
            assertEquals("HTTP/1.1 200 OK\r\n\r\nok", read(raw));
            raw.disconnect();
        }
    }
}
