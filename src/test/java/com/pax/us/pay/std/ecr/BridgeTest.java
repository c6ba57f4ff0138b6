package com.pax.us.pay.std.ecr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The binders in one process: asInterface finds the local Stub, and a Proxy over it carries each
 * call as a Parcel transaction through onTransact. Both sides use the same (hidden, empty)
 * descriptor here, which is why the interface check passes.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test
    public void posLinkBridgeCarriesInitDoTransAndAbort() throws Exception {
        List<String> calls = new ArrayList<>();
        POSLinkBridge.Stub service = new POSLinkBridge.Stub() {
            @Override
            public String init() {
                calls.add("init");
                return "ready";
            }

            @Override
            public String doTrans(String json) {
                calls.add("doTrans");
                return "{\"echo\":" + json + "}";
            }

            @Override
            public void abortTrans() {
                calls.add("abort");
            }
        };
        assertSame(service, POSLinkBridge.Stub.asInterface(service));

        POSLinkBridge remote = new POSLinkBridge.Stub.Proxy(service);
        assertEquals("ready", remote.init());
        assertEquals("{\"echo\":{\"a\":1}}", remote.doTrans("{\"a\":1}"));
        remote.abortTrans();
        assertEquals(List.of("init", "doTrans", "abort"), calls);
    }

    @Test
    public void qChipBridgeCarriesItsCallsAndTheListener() throws Exception {
        List<Object> seen = new ArrayList<>();
        QChipBridge.Stub service = new QChipBridge.Stub() {
            @Override
            public String doQChip(QChipListener listener, String paramsJson) {
                seen.add(listener);
                return "started " + paramsJson;
            }

            @Override
            public String stopQChip(String paramsJson) {
                return "stopped " + paramsJson;
            }

            @Override
            public String sendMsg(String msg) {
                return "sent " + msg;
            }
        };
        QChipListener listener = new QChipListener.Stub() {
        };

        QChipBridge remote = new QChipBridge.Stub.Proxy(service);
        assertEquals("started {}", remote.doQChip(listener, "{}"));
        // the listener crosses as a binder and comes out as the same local object
        assertSame(listener, seen.get(0));
        assertEquals("stopped {}", remote.stopQChip("{}"));
        assertEquals("sent hi", remote.sendMsg("hi"));
    }
}
