package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.os.Looper;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.util.ReflectionHelpers;

/** Helpers shared by the Bluetooth and USB tests; the peers are Robolectric's shadows. */
final class BtTestSupport {
    static final String MAC = "00:11:22:33:44:55";
    static final String MAC2 = "00:11:22:33:44:66";

    private BtTestSupport() {
    }

    /** The factory and the servers/scanners are process-wide; each test starts from new ones. */
    static void resetSingletons() {
        for (Class<?> c : new Class<?>[] {PaxGLComm.class, BleScanner.class, ClassicBtScanner.class,
                BleServer.class, BtServer.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds; fails after ms. */
    static void await(Callable<Boolean> cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            assertTrue("condition not met in " + ms + " ms", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** comm sends to the peer, then receives what the peer writes back. */
    static void exchange(IComm comm, InputStream fromComm, OutputStream toComm) throws Exception {
        comm.send("ping".getBytes());
        byte[] got = new byte[4];
        // send writes through at once, so a read that would block means nothing was sent
        assertEquals(4, fromComm.available());
        fromComm.read(got);
        assertArrayEquals("ping".getBytes(), got);
        toComm.write("pong".getBytes());
        toComm.flush();
        assertArrayEquals("pong".getBytes(), comm.recv(4));
    }

    /** Runs a recv on another thread, cancels it and returns the error code it ended with. */
    static int cancelledRecvCode(final IComm comm) throws Exception {
        comm.setRecvTimeout(10000);
        final AtomicReference<Integer> code = new AtomicReference<>();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    comm.recv(10);
                    code.set(0);
                } catch (CommException e) {
                    code.set(e.getErrCode());
                }
            }
        });
        t.start();
        long end = System.currentTimeMillis() + 5000;
        while (t.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            comm.cancelRecv();
        }
        t.join(1000);
        return code.get();
    }

    /** Records what a classic or BLE server reports. */
    static final class Recorder implements IServer.IBtServerListener, IServer.IBleServerListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<IComm> peers = Collections.synchronizedList(new ArrayList<IComm>());

        public void onStarted() { events.add("started"); }
        public void onPeerConnected(IComm c, BluetoothDevice d) {
            peers.add(c);
            events.add("peer " + d.getAddress());
        }
        public void onPeerConnected(IComm c, BluetoothGattServer s, BluetoothDevice d) { onPeerConnected(c, d); }
        public void onPeerDisconnected(IComm c, BluetoothGattServer s, BluetoothDevice d) { events.add("gone " + d.getAddress()); }
        public void onShuttingDown() { events.add("shutting"); }
        public void onStopped() { events.add("stopped"); }
        public void onError(IServer.EServerError e) { events.add("error " + e); }
    }

    /** Records what a scanner reports. */
    static final class ScanRecorder implements IBtScanner.IBtScannerListener {
        final List<String> found = new ArrayList<>();
        int finished;

        public void onDiscovered(IBtScanner.IBtDevice d) { found.add(d.getName() + "/" + d.getIdentifier() + "/" + d.getRSSI()); }
        public void onFinished() { finished++; }
    }
}
