/*
 * Tests the USB host client from PaxGLComm under Robolectric with two shadows: one routes every
 * bulk transfer to a static UsbPeer that each test sets, and the other grants permission and
 * delivers the permission broadcast before requestPermission returns. attach registers a fake
 * device with one interface and two 64-byte bulk endpoints. connectFirst finds that device through
 * getPeerDevice and connects to it, and exchange checks send, recv, recvNonBlocking and reset.
 * RawPeer moves bytes unchanged, while FramePeer parses host frames, keeps their payload in
 * fromHost and answers each frame with a status or data frame. The CDC test attaches a device with
 * interface class 0x0A and the framed tests a device with class 0xFF under a different vendor and
 * product id.
 */
package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * USB host through PaxGLComm in raw bulk (CDC) mode and in the framed mode. Robolectric's
 * UsbDeviceConnection shadow writes every bulk transfer out; the shadow below hands IN transfers
 * to a peer instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbHostTest.ShadowUsbPeerConnection.class, UsbHostTest.ShadowUsbGrantingManager.class})
public class UsbHostTest {

    /** The device side of the cable. */
    interface UsbPeer {
        /**
         * Host-to-device transfer; returns the number of bytes taken.
         */
        int out(byte[] data, int off, int len);

        /**
         * Device-to-host transfer; fills buf from off and returns the count, or -1 when nothing is
         * pending.
         */
        int in(byte[] buf, int off, int len);
    }

    @Implements(UsbDeviceConnection.class)
    public static class ShadowUsbPeerConnection extends ShadowUsbDeviceConnection {
        /**
         * Volatile so that a peer set on the test thread is seen by transfers made on any host
         * thread; each test sets it before attaching a device.
         */
        static volatile UsbPeer peer;

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
            // Endpoint 0x81 has the IN direction bit set, so host reads go to peer.in and writes
            // to peer.out; the timeout is ignored.
            return ep.getDirection() == UsbConstants.USB_DIR_IN ? peer.in(buf, off, len) : peer.out(buf, off, len);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            // The overload without an offset delegates with offset 0, so both overloads reach the
            // peer.
            return bulkTransfer(ep, buf, 0, len, timeout);
        }
    }

    /** Answers a permission request as the system does once the user grants it. */
    @Implements(UsbManager.class)
    public static class ShadowUsbGrantingManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
            // Permission is granted before the intent is sent so that the check made on the
            // broadcast passes; idling the main looper runs the receiver before this method
            // returns.
            grantPermission(device);
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Raw peer: keeps what the host sends, answers IN transfers from its pending bytes. */
    static class RawPeer implements UsbPeer {
        /**
         * Every byte the host has sent, in order; tests reset it between checks.
         */
        final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
        byte[] toHost = new byte[0];

        /**
         * Synchronized because host transfers and the test's queue calls may run on different
         * threads.
         */
        public synchronized int out(byte[] data, int off, int len) {
            fromHost.write(data, off, len);
            return len;
        }

        public synchronized int in(byte[] buf, int off, int len) {
            if (toHost.length == 0) {
                return -1; // nothing within the timeout
            }
            // Hands out at most len bytes and keeps the rest; for example, 5 queued bytes with len
            // 3 return 3 and keep 2.
            int n = Math.min(len, toHost.length);
            System.arraycopy(toHost, 0, buf, off, n);
            toHost = Arrays.copyOfRange(toHost, n, toHost.length);
            return n;
        }

        /**
         * Appends to the bytes still pending rather than replacing them.
         */
        synchronized void queue(String s) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(toHost, 0, toHost.length);
            b.write(s.getBytes(), 0, s.length());
            toHost = b.toByteArray();
        }
    }

    /**
     * Device side of the frame protocol: frames are [seq|cs, id|cs, len LE] + payload, the
     * checksum an XOR held in the high nibbles of the first two bytes. Host frames: 0x02 status
     * query, 0x00 data, 0x01 read request (2-byte wanted length). Replies: a 20-byte status frame
     * (id 0x02; pending bytes at 12, free space at 16, LE) or a data frame (id 0x01).
     */
    static class FramePeer extends RawPeer {
        /**
         * Free space reported in every status frame until a test lowers space.
         */
        static final int SPACE = 4096;
        int space = SPACE;
        /**
         * Collects bytes across transfers until a whole frame is present.
         */
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        /**
         * Data queued for the host, which leaves only through read requests; toHost holds just the
         * reply to the latest frame.
         */
        private byte[] pendingData = new byte[0];

        @Override
        public synchronized int out(byte[] data, int off, int len) {
            frame.write(data, off, len);
            byte[] f = frame.toByteArray();
            // A frame is complete once the 4-byte header has arrived and the buffer holds 4 plus
            // the little-endian length; for example, length bytes 05 00 need 9 bytes before the
            // frame is handled.
            if (f.length < 4 || f.length < 4 + ((f[2] & 0xff) | (f[3] & 0xff) << 8)) {
                return len; // frame continues in the next transfer
            }
            frame.reset();
            // Recomputing the checksum on a copy and comparing the first two bytes verifies the
            // host's checksum nibbles.
            byte[] check = f.clone();
            checksum(check);
            assertTrue("host frame checksum", check[0] == f[0] && check[1] == f[1]);
            // Sequence and id sit in the low nibbles, and each reply echoes seq.
            int seq = f[0] & 0x0f;
            int id = f[1] & 0x0f;
            if (id == 0x00) {
                // Data frame: the payload is recorded and a status frame acknowledges it.
                fromHost.write(f, 4, f.length - 4);
                toHost = status(seq);
            } else if (id == 0x01) {
                // Read request: the wanted length is little-endian in bytes 4 and 5, capped by
                // what is pending; wanting 512 with 5 pending gives a 5-byte data frame, and
                // nothing pending gives a status frame.
                int n = Math.min((f[4] & 0xff) | (f[5] & 0xff) << 8, pendingData.length);
                if (n == 0) {
                    toHost = status(seq);
                } else {
                    byte[] r = new byte[n + 4];
                    r[0] = (byte) seq;
                    r[1] = 0x01;
                    r[2] = (byte) n;
                    r[3] = (byte) (n >> 8);
                    System.arraycopy(pendingData, 0, r, 4, n);
                    pendingData = Arrays.copyOfRange(pendingData, n, pendingData.length);
                    checksum(r);
                    toHost = r;
                }
            } else {
                // Any other id, including the 0x02 status query, gets a status frame.
                toHost = status(seq);
            }
            return len;
        }

        @Override
        synchronized void queue(String s) {
            // Appends through String conversion, which keeps the ASCII test data byte for byte.
            pendingData = (new String(pendingData) + s).getBytes();
        }

        /**
         * Length 16 plus the 4-byte header gives the 20-byte status frame; the pending count is
         * written at offset 12 and the free space at offset 16.
         */
        private byte[] status(int seq) {
            byte[] r = new byte[20];
            r[0] = (byte) seq;
            r[1] = 0x02;
            r[2] = 16;
            le(r, 12, pendingData.length);
            le(r, 16, space);
            checksum(r);
            return r;
        }

        /**
         * Writes v as four little-endian bytes starting at at; for example, 4096 gives 00 10 00
         * 00.
         */
        private static void le(byte[] b, int at, int v) {
            for (int i = 0; i < 4; i++) {
                b[at + i] = (byte) (v >> (8 * i));
            }
        }

        /**
         * XORs the low nibbles of bytes 0 and 1 with every byte from the length field through the
         * payload, then stores the result's high nibble in the high nibble of byte 0 and its low
         * nibble in the high nibble of byte 1, leaving seq and id intact.
         */
        static void checksum(byte[] f) {
            int n = (f[2] & 0xff) | (f[3] & 0xff) << 8;
            int cs = (f[0] ^ f[1]) & 0x0f;
            for (int i = 2; i < n + 4; i++) {
                cs ^= f[i];
            }
            f[0] = (byte) ((f[0] & 0x0f) | (cs & 0xf0));
            f[1] = (byte) ((f[1] & 0x0f) | ((cs << 4) & 0xf0));
        }
    }

    private Context ctx;

    @Before
    public void setUp() {
        BtTestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        // The package manager must report the USB host feature for the host client to work against
        // it.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    /** A device with one interface of the given class and a bulk IN and OUT endpoint of 64 bytes. */
    static UsbDevice attach(Context ctx, int vid, int pid, int ifaceClass) {
        // Interface 0 with the given class; endpoint 0x81 is bulk IN and 0x01 is bulk OUT, both
        // with 64-byte packets.
        UsbInterface iface = new UsbInterface(0, 0, "if0", ifaceClass, 0, 0);
        iface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[] {iface});
        // The path ends in "0" followed by the decimal low byte of pid, so pid 0x2001 gives
        // /dev/bus/usb/001/01.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/0" + (pid & 0xff), vid, pid, 0, 0, 0,
                "maker", "terminal", "1.0", new UsbConfiguration[] {config}, "sn", false, false, false, false, false)
                .build(ReflectionHelpers.createNullProxy(IUsbSerialReader.class));
        // Registers the device as attached and already permitted, so connectFirst sends no
        // permission request.
        shadowOf(ctx.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    static ICommUsbHost connectFirst(Context ctx) throws Exception {
        // Requires exactly one attached device, reported as a PAX device with one interface; the 3
        // s receive timeout bounds each recv in exchange.
        ICommUsbHost host = PaxGLComm.getInstance(ctx).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> peers = host.getPeerDevice();
        assertEquals(1, peers.size());
        assertTrue(peers.get(0).isPaxDevice());
        assertEquals(1, peers.get(0).getDeviceInterfaces().size());
        host.setUsbDevice(peers.get(0).getDevice(), null, 0);
        host.setRecvTimeout(3000);
        host.connect();
        assertEquals(IComm.EConnectStatus.CONNECTED, host.getConnectStatus());
        return host;
    }

    @Test
    public void cdcModeExchangesRawBulkData() throws Exception {
        RawPeer peer = new RawPeer();
        ShadowUsbPeerConnection.peer = peer;
        attach(ctx, 0x2FB8, 0x2001, 0x0A);
        ICommUsbHost host = connectFirst(ctx);
        exchange(host, peer);
        host.disconnect();
        assertEquals(IComm.EConnectStatus.DISCONNECTED, host.getConnectStatus());
    }

    @Test
    public void framedModeExchangesThroughFrameProtocol() throws Exception {
        FramePeer peer = new FramePeer();
        ShadowUsbPeerConnection.peer = peer;
        attach(ctx, 0x1234, 0x0101, 0xFF);
        ICommUsbHost host = connectFirst(ctx);
        exchange(host, peer);
        byte[] big = new byte[1200]; // three data frames
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // fromHost is cleared so that only big is compared; the payloads of the separate data
        // frames must join back into it in order.
        peer.fromHost.reset();
        host.send(big);
        assertArrayEquals(big, peer.fromHost.toByteArray());
        host.disconnect();
    }

    @Test(timeout = 20000)
    public void connectAsksForPermissionAndSendGivesUpOnFullPeer() throws Exception {
        FramePeer peer = new FramePeer();
        ShadowUsbPeerConnection.peer = peer;
        UsbDevice device = attach(ctx, 0x1234, 0x0101, 0xFF);
        // With permission revoked, connect must ask for it, and the granting shadow answers.
        shadowOf(ctx.getSystemService(UsbManager.class)).revokePermission(device, ctx.getPackageName());
        ICommUsbHost host = PaxGLComm.getInstance(ctx).createUsbHost();
        host.setUsbDevice(device, null, 0);
        host.setConnectTimeout(1000);
        host.connect(); // the grant arrives in the broadcast's extras
        // Every status frame now reports 6 free bytes; send must give up within its 300 ms timeout
        // with code 2 and must not pass any payload to the peer.
        peer.space = 6; // the peer reports no room
        host.setSendTimeout(300);
        try {
            host.send("hello".getBytes());
            fail("sent to a full peer");
        } catch (CommException e) {
            assertEquals(2, e.getErrCode());
        }
        assertEquals(0, peer.fromHost.size());
        host.disconnect();
    }

    /** send, recv, recvNonBlocking and reset against a peer of either mode. */
    static void exchange(ICommUsbHost host, RawPeer peer) throws Exception {
        // Both peer kinds collect the payload in fromHost, so one check fits both modes.
        host.send("hello".getBytes());
        assertArrayEquals("hello".getBytes(), peer.fromHost.toByteArray());
        peer.queue("world");
        assertArrayEquals("world".getBytes(), host.recv(5));
        peer.queue("abc");
        assertArrayEquals("abc".getBytes(), host.recvNonBlocking());
        // Bytes queued before reset must not be returned after it.
        peer.queue("stale");
        host.reset();
        assertEquals(0, host.recvNonBlocking().length);
    }
}
