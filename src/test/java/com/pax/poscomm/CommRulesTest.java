/*
 * Checks, with no network traffic, the rules that settings and lookups keep. NETCfg setters reject
 * bad values and report it through their return. CommCfg and ProtoCfg equality follows the values
 * they carry. ProxyUtils picks the proxy, channel name, config and request classes from the
 * connect type. Exceptions and error codes map to fixed codes and messages. Every network config
 * comes from Loopback.netCfg, so the cases differ only in the arguments they pass.
 */
package com.pax.poscomm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.net.NETProxy;
import com.pax.poscomm.net.config.NETCfg;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.ProxyUtils;
import com.pax.poscomm.utils.TimeUtils;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ErrorHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.SocketTimeoutException;

/** Rules of the settings, the class lookup by type, and the error and timeout mapping. */
@RunWith(RobolectricTestRunner.class)
public class CommRulesTest {

    @Test
    public void netCfgKeepsOnlyValidValuesAndComparesPeerAndPath() {
        // Each rejected value returns false: 0 and 65536 lie outside 1..65535, "80a" is not a
        // number, and the 11-digit string is too large for an int.
        NETCfg a = new NETCfg();
        assertFalse(a.setDestPort("0"));
        assertFalse(a.setDestPort("65536"));
        assertFalse(a.setDestPort("80a"));
        assertFalse(a.setDestPort("12345678901"));
        assertFalse(a.setDestIP(""));
        assertFalse(a.setPath(null));
        // No port setter has succeeded yet, so the port is still its initial 0.
        assertEquals(0, a.getDestPort());
        // 65535 is the highest accepted port.
        assertTrue(a.setDestPort("65535"));
        a.setDestIP("127.0.0.1");

        NETCfg b = new NETCfg();
        b.setDestPort("65535");
        b.setDestIP("127.0.0.1");
        // Neither config has a path set (the null path was rejected on a), so port and IP alone
        // decide equality here, and equal configs must hash alike.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Changing only the path breaks equality, so the path takes part in it.
        b.setPath("other");
        assertNotEquals(a, b);
    }

    @Test
    public void commAndProtoCfgEqualityFollowTheSettings() {
        // Built the same way as tcp but with port 9001, so any inequality comes from the port
        // alone.
        CommCfg tcp = Loopback.netCfg("TCP", 9000, false, 1000);
        CommCfg otherPort = Loopback.netCfg("TCP", 9001, false, 1000);
        assertEquals(tcp, Loopback.netCfg("TCP", 9000, false, 1000));
        // Only the timeout differs (2000 against 1000 ms), and that is enough to break CommCfg
        // equality.
        assertNotEquals(tcp, Loopback.netCfg("TCP", 9000, false, 2000));
        assertNotEquals(tcp, otherPort);
        // the protocol type takes no part in a ProtoCfg's equality
        assertEquals(new ProtoCfg(tcp, ProtoCfg.ProtocolType.PJ), new ProtoCfg(Loopback.netCfg("TCP", 9000, false, 1000)));
        // A different port in the wrapped CommCfg carries through to ProtoCfg inequality.
        assertNotEquals(new ProtoCfg(tcp), new ProtoCfg(otherPort));
    }

    @Test
    public void classesAreFoundByTypeWithDefaults() {
        // The TCP type resolves to NETProxy, and its channel name is the type in lower case.
        assertTrue(ProxyUtils.getProxy(Loopback.netCfg("TCP", 9000, false, 1000)) instanceof NETProxy);
        assertEquals("tcp", ProxyUtils.getProxyChannelName(Loopback.netCfg("TCP", 9000, false, 1000)));
        // HTTPS shares NETCfg, while UART has no config class, so the lookup gives null.
        assertTrue(ProxyUtils.getConnectCfg("HTTPS") instanceof NETCfg);
        assertNull(ProxyUtils.getConnectCfg("UART"));
        // assertSame on getClass demands exactly CommRequest for USB, not a subclass.
        assertSame(CommRequest.class, ProxyUtils.getCommRequest("USB").getClass());
        // A builder with a null context still builds, but with no UART config the built CommCfg
        // yields no proxy.
        CommCfg.ConfigBuilder uart = new CommCfg.ConfigBuilder(null);
        uart.createConnectConfig("UART");
        assertNull(ProxyUtils.getProxy(uart.build()));
    }

    @Test
    public void errorsAndTimeoutsMapToTheirCodes() {
        // A socket timeout maps to -12 whatever the fallback is; any other IOException gets the
        // fallback, -200 here.
        assertEquals(-12, NETUtils.getFriendlyErrorCode(new SocketTimeoutException("Read timed out"), -200));
        assertEquals(-200, NETUtils.getFriendlyErrorCode(new IOException("Connection reset"), -200));
        // Known codes get fixed texts; an unknown code such as -1 gets the default passed in.
        assertEquals("CONNECT TIMEOUT", ErrorHandler.optMsg(-12, "x"));
        assertEquals("ERROR:BROADPOS NOT FOUND", ErrorHandler.optMsg(-15, "x"));
        assertEquals("x", ErrorHandler.optMsg(-1, "x"));
        // isTimeout(start, limit) is true once more than limit ms have passed since start: 100 ms
        // ago against a 50 ms limit is over, now against 60 s is not.
        long now = System.currentTimeMillis();
        assertTrue(TimeUtils.isTimeout(now - 100, 50));
        assertFalse(TimeUtils.isTimeout(now, 60_000));
    }
}
