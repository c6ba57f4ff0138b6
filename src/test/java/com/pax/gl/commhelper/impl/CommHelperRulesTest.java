package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetSocketAddress;

/**
 * The rules the channels rest on: RingBuffer, Convert, Ipv4Validator and address making.
 */
public class CommHelperRulesTest {

    @Test
    public void ringBufferIsBoundedWrapsAroundAndDrains() {
        RingBuffer rb = new RingBuffer(8);
        assertEquals(6, rb.write(new byte[] {1, 2, 3, 4, 5, 6}, 6));
        byte[] out = new byte[4];
        assertEquals(4, rb.read(out, 0, 4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, out);
        // 2 held, room for 6: the write wraps past the end and the rest is dropped
        assertEquals(6, rb.write(new byte[] {7, 8, 9, 10, 11, 12, 13}, 7));
        assertEquals(8, rb.available());
        assertEquals(0, rb.write(new byte[] {14}, 1));
        byte[] part = new byte[5];
        assertEquals(3, rb.read(part, 2, 3));
        assertArrayEquals(new byte[] {0, 0, 5, 6, 7}, part);
        assertArrayEquals(new byte[] {8, 9, 10, 11, 12}, rb.read());
        assertEquals(0, rb.read().length);
        rb.write(new byte[] {1, 2}, 2);
        rb.reset();
        assertEquals(0, rb.available());
    }

    @Test
    public void convertHexDumpsAndReadsLittleEndianInts() {
        Convert c = Convert.getInstance();
        assertEquals("00127FAB", c.bcdToStr(new byte[] {0, 0x12, 0x7F, (byte) 0xAB}));
        byte[] b = {9, 0x01, 0x02, 0x03, (byte) 0x84, 9};
        assertEquals(0x84030201, c.intFromByteArray(b, 1, Convert.EEndian.LITTLE_ENDIAN));
    }

    @Test
    public void ipv4ValidatorTakesOnlyDottedQuads() throws Exception {
        Ipv4Validator v = Ipv4Validator.getInstance();
        assertTrue(v.isIpv4("255.255.255.255"));
        for (String bad : new String[] {null, "256.1.1.1", "1.2.3", "1.2.3.4.", "1..2.3", "1.2.3.+4", "1.2.3.1234"}) {
            assertFalse(bad, v.isIpv4(bad));
        }
        // a literal is taken as is, high octets included, with no name lookup
        InetSocketAddress a = (InetSocketAddress) PaxGLComm.createSocketAddress("192.200.3.4", 80);
        assertArrayEquals(new byte[] {(byte) 192, (byte) 200, 3, 4}, a.getAddress().getAddress());
        assertEquals("192.200.3.4", a.getHostString());
        assertEquals(80, a.getPort());
    }
}
