/*
 * Drives POSApiPortManager on COM1 through open, send, receive, reset and close. It checks the
 * codes for opening a channel twice, resetting a closed channel and opening an unknown channel
 * number. Bytes sent come back as received data, so sending "abc" shows up as 3 available bytes.
 */
package com.pax.poscomm.posapi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The port manager over the device stand-in (stubs/ com.pax.api.PortManager, found through the
 * DALProxy stand-in on the context class loader), whose channels loop sent bytes back.
 */
@RunWith(RobolectricTestRunner.class)
public class POSApiPortManagerTest {

    @Test
    public void portManagerOpensSendsReceivesResetsAndCloses() {
        Context context = RuntimeEnvironment.getApplication();
        // The manager is bound to one channel number when it is constructed.
        POSApiPortManager com1 = new POSApiPortManager(context, POSApiPortManager.COM1_CHANNEL);
        // The open string gives the serial settings; a second open of the same channel is refused
        // as occupied.
        assertEquals(0, com1.portOpen("115200,8,n,1"));
        assertEquals(POSApiPortManager.ERROR_CHANNEL_IS_OCCUPIED, com1.portOpen("115200,8,n,1"));

        com1.portSend("abc".getBytes(ISO_8859_1));
        assertEquals(3, com1.portAvailableDataLen());
        // portRecvs(len, timeoutMs) returns at most len bytes: 2 of the 3 pending, leaving 1.
        assertArrayEquals("ab".getBytes(ISO_8859_1), com1.portRecvs(2, 100));
        assertEquals(1, com1.portAvailableDataLen());
        // The reset discards the byte still pending.
        assertEquals(0, com1.portReset());
        assertEquals(0, com1.portAvailableDataLen());
        // nothing arrives: the receive times out with an empty result
        assertArrayEquals(new byte[0], com1.portRecvs(1, 50));

        com1.portClose();
        // Once the channel is closed, reset reports it is not open, while the available length
        // simply reads 0.
        assertEquals(POSApiPortManager.ERROR_CHANNEL_ISNOT_OPEN, com1.portReset());
        assertEquals(0, com1.portAvailableDataLen());
    }

    @Test
    public void anUnknownChannelReportsItsCodeAndText() {
        // Channel 7 is not a known channel number, so opening it gives -202, whose text is in
        // EXCEPTION_CODE_MSG_MAP.
        POSApiPortManager unknown = new POSApiPortManager(RuntimeEnvironment.getApplication(), (byte) 7);
        int code = unknown.portOpen("9600,8,n,1");
        assertEquals(-202, code);
        assertEquals("INVALID CHANNEL NUMBER", POSApiPortManager.EXCEPTION_CODE_MSG_MAP.get(code));
    }
}
