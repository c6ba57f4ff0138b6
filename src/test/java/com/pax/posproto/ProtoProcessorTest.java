package com.pax.posproto;

import static com.pax.poscomm.Loopback.netCfg;
import static com.pax.poscomm.Loopback.readAll;
import static com.pax.poscomm.Loopback.readUntil;
import static com.pax.poscomm.Loopback.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.pax.poscomm.Loopback;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.custom.config.CUSTOMCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.ProxyUtils;
import com.pax.posproto.cable.CABLEProto;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.config.ProtoCfg.ProtocolType;
import com.pax.posproto.custom.CUSTOMProto;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.http.HTTPProto;
import com.pax.posproto.socket.SOCKETProto;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.strategy.generate.PJHeader;
import com.pax.posproto.utils.ProtoCommUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The four protocol processors, each initialised through a ProtoCfg, over its proxy and a loopback
 * terminal speaking PJ frames (STX + PJ header + JSON + LRC, ACK after each frame, EOT on cable).
 * process() completes for PJ over socket; HTTP and cable stop at the strategies' command
 * preparation (hidden literals), so their exchanges are run through sendRequest/readResponse.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtoProcessorTest {
    private static final String ACK = "\u0006";
    private static final String REQUEST_JSON = "{\"request\":[{\"command\":\"DoCredit\",\"properties\":{\"amount\":\"100\"}}]}";
    private static final String ANSWER_JSON = "{\"response\":[{\"command\":\"DoCredit\",\"properties\":{\"code\":\"000000\"}}]}";
    private static final String PROGRESS_JSON = "{\"response\":[{\"command\":\"ReportStatus\",\"properties\":{\"s\":\"1\"}}]}";
    private static final String REQUEST = pj(REQUEST_JSON);
    private static final String ANSWER = pj(ANSWER_JSON);

    private static String pj(String json) {
        return PJHeader.getInstance().packPJHead(json, 0, "0", true);
    }

    private static List<String> one(String cmd) {
        return Collections.singletonList(cmd);
    }

    /** Outside process() an exchange has no deadline: it runs on a daemon thread for at most 20 s. */
    private static boolean bounded(Callable<Boolean> exchange) throws Exception {
        FutureTask<Boolean> task = new FutureTask<>(exchange);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void socketProcessorRunsAPjExchangeAndHandsOnProgress() throws Exception {
        try (Loopback peer = Loopback.tcp(s -> {
            InputStream in = s.getInputStream();
            assertEquals(REQUEST, readUntil(in, REQUEST));
            write(s, ACK);
            // a status report and the answer stuck together in one write
            write(s, pj(PROGRESS_JSON) + ANSWER);
            assertEquals(ACK, readUntil(in, ACK));
        })) {
            List<String> progress = new ArrayList<>();
            SOCKETProto socket = new SOCKETProto();
            socket.init(new ProtoCfg(netCfg("TCP", peer.port(), false, 500), ProtocolType.PJ), new ProtoCallback() {
                @Override
                public void onProgress(String resp) {
                    progress.add(resp);
                }
            });
            ProtoResult result = socket.process(one(REQUEST), 10_000);
            assertEquals(result.errMsg, 0, result.errCode);
            assertEquals(ANSWER_JSON, result.body);
            assertEquals(1, progress.size());
            assertTrue(progress.get(0).contains("ReportStatus"));
            peer.awaitServed(1);
        }
    }

    private static CUSTOMProto custom(String serverCommType) {
        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(RuntimeEnvironment.getApplication());
        CUSTOMCfg customCfg = builder.createConnectConfig("CUSTOM");
        customCfg.setServerCommType(serverCommType);
        CUSTOMProto custom = new CUSTOMProto();
        custom.init(new ProtoCfg(builder.build(), ProtocolType.PJ), null);
        return custom;
    }

    /** Connects, sends REQUEST and expects ANSWER_JSON, through the processor's own send and read. */
    private static void exchangeRequestForAnswer(ProtoProcessor processor) throws Exception {
        ProtoResult result = new ProtoResult();
        assertTrue(processor.connect(result));
        CommRequest request = CommRequest.createRequest("TCP");
        request.setData(REQUEST);
        assertTrue(result.errMsg, bounded(() -> processor.sendRequest(request, result)
                && processor.readResponse(CommResponse.createResponse("TCP"), result)));
        assertEquals(ANSWER_JSON, result.body);
    }

    @Test
    public void customProcessorRunsOverTheChannelItIsGiven() throws Exception {
        CUSTOMProto custom = custom("socket");
        // no class com.pax.poscomm.custom.CUSTOMProxy exists, so the processor has no channel
        ProtoResult none = custom.process(one(REQUEST), 5000);
        assertEquals(-16, none.errCode);
        assertEquals("Machine not support CUSTOM", none.errMsg);

        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals(REQUEST, readUntil(s.getInputStream(), REQUEST));
            write(s, ACK);
            write(s, ANSWER);
            assertEquals(ACK, readUntil(s.getInputStream(), ACK));
        })) {
            custom.commProxy = ProxyUtils.getProxy(netCfg("TCP", peer.port(), false, 500));
            ProtoResult result = custom.process(one(REQUEST), 10_000);
            assertEquals(result.errMsg, 0, result.errCode);
            assertEquals(ANSWER_JSON, result.body);
            peer.awaitServed(1);
        }
    }

    @Test
    public void httpProcessorExchangesPjJsonOverHttp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/pos", exchange -> {
            boolean known = REQUEST_JSON.equals(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] reply = (known ? ANSWER_JSON : "?").getBytes(UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            HTTPProto http = new HTTPProto();
            http.init(new ProtoCfg(netCfg("HTTP", server.getAddress().getPort(), true, 3000), ProtocolType.PJ), null);
            ProtoResult result = new ProtoResult();
            assertTrue(http.connect(result));
            CommRequest request = CommRequest.createRequest("HTTP");
            request.setData(REQUEST_JSON);
            assertTrue(bounded(() -> http.sendRequest(request, result)
                    && http.readResponse(CommResponse.createResponse("HTTP"), result)));
            assertEquals(ANSWER_JSON, result.body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cableProcessorExchangesAFrameWithAckAndEot() throws Exception {
        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals(REQUEST, readUntil(s.getInputStream(), REQUEST));
            write(s, ACK);
            write(s, ANSWER);
            assertEquals(ACK, readUntil(s.getInputStream(), ACK));
            write(s, "\u0004");
        })) {
            CABLEProto cable = new CABLEProto();
            cable.init(new ProtoCfg(netCfg("TCP", peer.port(), false, 500), ProtocolType.PJ), null);
            exchangeRequestForAnswer(cable);
            peer.awaitServed(1);
        }
    }

    @Test
    public void aStrayByteBeforeTheAnswerIsSkipped() throws Exception {
        AtomicInteger connection = new AtomicInteger();
        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals(REQUEST, readUntil(s.getInputStream(), REQUEST));
            write(s, ACK);
            // the ACK repeated ahead of the answer
            write(s, ACK + ANSWER);
            assertEquals(ACK, readUntil(s.getInputStream(), ACK));
            // the two cable readers (third and fourth) wait for EOT
            if (connection.incrementAndGet() > 2) {
                write(s, "\u0004");
            }
        })) {
            ProtoProcessor[] processors = {new SOCKETProto(), custom("socket"), new CABLEProto(), custom("cable")};
            for (ProtoProcessor processor : processors) {
                if (processor instanceof CUSTOMProto) {
                    processor.commProxy = ProxyUtils.getProxy(netCfg("TCP", peer.port(), false, 500));
                } else {
                    processor.init(new ProtoCfg(netCfg("TCP", peer.port(), false, 500), ProtocolType.PJ), null);
                }
                exchangeRequestForAnswer(processor);
                processor.commProxy.disconnect();
            }
            peer.awaitServed(processors.length);
        }
    }

    @Test
    public void aFrameLeftOverFromOneExchangeIsNotTheNextAnswer() throws Exception {
        String declined = ANSWER_JSON.replace("000000", "000100");
        AtomicInteger connection = new AtomicInteger();
        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals(REQUEST, readUntil(s.getInputStream(), REQUEST));
            write(s, ACK);
            // the first answer is sent twice in one write
            write(s, connection.incrementAndGet() == 1 ? ANSWER + ANSWER : pj(declined));
            assertEquals(ACK, readUntil(s.getInputStream(), ACK));
        })) {
            CUSTOMProto custom = custom("socket");
            custom.commProxy = ProxyUtils.getProxy(netCfg("TCP", peer.port(), false, 500));
            assertEquals(ANSWER_JSON, custom.process(one(REQUEST), 10_000).body);
            assertEquals(declined, custom.process(one(REQUEST), 10_000).body);
            peer.awaitServed(2);
        }
    }

    @Test
    public void aBlockedCallbackWaitsUntilOpened() throws Exception {
        ProtoCallback callback = new ProtoCallback() {
            @Override
            public void onProgress(String resp) {
            }
        };
        FutureTask<Object> blocked = new FutureTask<>(() -> callInstanceMethod(ProtoCallback.class, callback, "block"));
        Thread thread = new Thread(blocked);
        thread.setDaemon(true);
        thread.start();
        while (getField(callback, "block") == null) {
            Thread.sleep(10);
        }
        assertFalse(blocked.isDone());
        callInstanceMethod(ProtoCallback.class, callback, "open");
        blocked.get(5, TimeUnit.SECONDS);
        assertNull(getField(callback, "block"));
    }

    @Test
    public void hiddenLiteralsStopTheProcessorsBeforeAnythingIsSent() throws Exception {
        // the package prefix of the processor class names is a hidden (empty) literal
        assertNull(ProtoCommUtils.getProto("socket"));
        String classic = "\u0002A00\u001C1.59\u0003";
        classic += ProtoCommUtils.lrc(classic.substring(1));
        StringBuffer received = new StringBuffer();
        try (Loopback peer = Loopback.tcp(s -> received.append(readAll(s.getInputStream())))) {
            ProtoProcessor[] processors = {new SOCKETProto(), new HTTPProto(), new CABLEProto()};
            String[] types = {"TCP", "HTTP", "TCP"};
            ProtocolType[] protocols = {ProtocolType.CLASSIC, ProtocolType.PJ, ProtocolType.PJ};
            for (int i = 0; i < processors.length; i++) {
                processors[i].init(new ProtoCfg(netCfg(types[i], peer.port(), false, 500), protocols[i]), null);
                ProtoResult result = processors[i].process(one(protocols[i] == ProtocolType.PJ ? REQUEST : classic), 5000);
                assertEquals(-336, result.errCode);
                assertEquals("BAD REQUEST", result.errMsg);
            }
            peer.awaitServed(processors.length);
        }
        assertEquals("", received.toString());
    }

    @Test
    public void aCancelReachesTheTerminalAndSilenceEndsInTimeout() throws Exception {
        SOCKETProto socket = new SOCKETProto();
        String cancel = JsonStrategy.getIJsonStrategy().packCancelCmd();
        AtomicInteger connection = new AtomicInteger();
        try (Loopback peer = Loopback.tcp(s -> {
            assertEquals(REQUEST, readUntil(s.getInputStream(), REQUEST));
            write(s, ACK);
            if (connection.incrementAndGet() == 1) {
                socket.cancel();
                assertEquals(cancel, readUntil(s.getInputStream(), cancel));
                write(s, ANSWER);
                assertEquals(ACK, readUntil(s.getInputStream(), ACK));
            } else {
                readAll(s.getInputStream());
            }
        })) {
            socket.init(new ProtoCfg(netCfg("TCP", peer.port(), false, 300), ProtocolType.PJ), null);
            ProtoResult cancelled = socket.process(one(REQUEST), 10_000);
            assertEquals(cancelled.errMsg, 0, cancelled.errCode);
            assertEquals(ANSWER_JSON, cancelled.body);

            ProtoResult silent = socket.process(one(REQUEST), 1500);
            assertEquals(-18, silent.errCode);
            assertNull(silent.body);
            peer.awaitServed(2);
        }
    }
}
