/*
 * Exercises PaxGLComm's BLE client, BLE server and BLE scanner against Robolectric's Bluetooth
 * shadows. Each test plays the radio's side itself. It fires GATT callbacks and scan reports
 * directly, then idles the main looper so that PaxGLComm's callbacks run. The test then checks the
 * bytes exchanged and the ordered events the listeners recorded. setUp resets the shared
 * singletons and turns on the adapter before each test, so no state carries from one test to the
 * next.
 */
package com.pax.gl.commhelper.impl;

import static com.pax.gl.commhelper.impl.BtTestSupport.MAC;
import static com.pax.gl.commhelper.impl.BtTestSupport.MAC2;
import static com.pax.gl.commhelper.impl.BtTestSupport.await;
import static com.pax.gl.commhelper.impl.BtTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.impl.BtTestSupport.Recorder;
import com.pax.gl.commhelper.impl.BtTestSupport.ScanRecorder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

/** BLE client, BLE server and BLE scan through PaxGLComm, against Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The service and characteristic UUIDs that Peripheral exposes and that the server publishes.
     * The tests look characteristics up by these values.
     */
    static final UUID SERIAL = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455");
    static final UUID SERIAL_WRITE = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    static final UUID SERIAL_NOTIFY = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");
    static final UUID USER_DESCRIPTION = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    private Context ctx;
    private BluetoothAdapter adapter;

    /**
     * LE support and multiple-advertisement support must be on for PaxGLComm's client and server
     * paths. resetSingletons keeps one test's PaxGLComm and scanner from leaking into the next.
     */
    @Before
    public void setUp() {
        BtTestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    /** A bonded LE peripheral with a notify and a write characteristic; the link comes up inside connectGatt. */
    static final class Peripheral {
        final BluetoothDevice device;
        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(SERIAL_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        final AtomicReference<BluetoothGatt> gatt = new AtomicReference<>();

        Peripheral(Context ctx, BluetoothAdapter adapter, String mac) {
            device = adapter.getRemoteDevice(mac);
            shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            final BluetoothGattService service = new BluetoothGattService(SERIAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notify.addDescriptor(new BluetoothGattDescriptor(USER_DESCRIPTION, 0));
            // Next to the user-description descriptor sits the standard configuration descriptor.
            // The client test checks that only that one gets a value.
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            service.addCharacteristic(notify);
            // Offering both write properties is what the client test expects to see as a
            // write-type value of 3.
            service.addCharacteristic(new BluetoothGattCharacteristic(SERIAL_WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, 0));
            final BluetoothManager manager = ctx.getSystemService(BluetoothManager.class);
            // The interceptor runs when the client calls connectGatt. It keeps the BluetoothGatt,
            // makes the service discoverable, marks the device connected in BluetoothManager and
            // reports success at once. So the connection is up before connectGatt returns.
            shadowOf(device).setGattConnectionInterceptor(g -> {
                gatt.set(g);
                shadowOf(g).addDiscoverableService(service);
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            });
        }

        /**
         * Reports a notification the way the stack would, through the client's own callback. It
         * needs connect to have run so that gatt is set.
         */
        void notifyHost(String data) {
            notify.setValue(data.getBytes());
            shadowOf(gatt.get()).getGattCallback().onCharacteristicChanged(gatt.get(), notify);
        }

        /**
         * Only the latest write is kept, so each check must follow its own send.
         */
        byte[] written() {
            return shadowOf(gatt.get()).getLatestWrittenBytes();
        }
    }

    @Test
    public void bleClientConnectsWritesReceivesAndReportsPeer() throws Exception {
        Peripheral p = new Peripheral(ctx, adapter, MAC);
        final List<String> events = new ArrayList<>();
        ICommBt ble = PaxGLComm.getInstance(ctx).createBle(MAC, new ICommBt.IBleClientListener() {
            public void onPeerConnected() { events.add("connected"); }
            public void onPeerDisconnected() { events.add("disconnected"); }
        });
        ble.connect();
        idle();
        // only the configuration descriptor is written
        assertNull(p.notify.getDescriptor(USER_DESCRIPTION).getValue());
        assertEquals(3, ble.getBleWriteTypeSupported());
        ble.send("hello".getBytes());
        assertArrayEquals("hello".getBytes(), p.written());
        p.notifyHost("wor");
        p.notifyHost("ld");
        // The two notifications arrive as "wor" and "ld" but come out of recv(5) as one "world".
        // The client buffers received chunks in order.
        assertArrayEquals("world".getBytes(), ble.recv(5));

        // The drop is reported through the same callback. The idle lets the disconnect listener
        // and the status change run before the checks.
        shadowOf(p.gatt.get()).getGattCallback().onConnectionStateChange(p.gatt.get(),
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(List.of("connected", "disconnected"), events);
        assertEquals(IComm.EConnectStatus.DISCONNECTED, ble.getConnectStatus());

        // the older factory form gives the same client when BLE is asked for and supported
        Peripheral p2 = new Peripheral(ctx, adapter, MAC2);
        // createBt with true asks for BLE. It sends through the same GATT write path, checked
        // against the second peripheral.
        ICommBt viaCreateBt = PaxGLComm.getInstance(ctx).createBt(MAC2, true);
        viaCreateBt.connect();
        viaCreateBt.send("x".getBytes());
        assertArrayEquals("x".getBytes(), p2.written());
        viaCreateBt.disconnect();
    }

    @Test
    public void bleServerTakesPeerExchangesAndStops() throws Exception {
        Recorder rec = new Recorder();
        IServer server = PaxGLComm.getInstance(ctx).getBleServer(2, rec);
        BluetoothGattServer gatt = startBleServer(server);
        ShadowBluetoothGattServer peerSide = shadowOf(gatt);

        BluetoothDevice peer = adapter.getRemoteDevice(MAC);
        shadowOf(peer).setBondState(BluetoothDevice.BOND_BONDED);
        peerSide.notifyConnection(peer);
        idle();
        BluetoothGattService serial = gatt.getService(SERIAL);
        // Arguments: request id 1, not a prepared write, response needed, offset 0, then the bytes
        // the peer writes.
        peerSide.notifyOnCharacteristicWriteRequest(peer, 1, serial.getCharacteristic(SERIAL_WRITE),
                false, true, 0, "abc".getBytes());
        assertArrayEquals("abc".getBytes(), rec.peers.get(0).recv(3));
        rec.peers.get(0).send("xyz".getBytes());
        // send on the server side sets the notify characteristic's value to the outgoing bytes.
        assertArrayEquals("xyz".getBytes(), serial.getCharacteristic(SERIAL_NOTIFY).getValue());

        peerSide.notifyDisconnection(peer);
        server.stop();
        idle();
        // Events come in this order: server started, peer connected, peer gone, then shutting and
        // stopped from stop().
        assertEquals(List.of("started", "peer " + MAC, "gone " + MAC, "shutting", "stopped"), rec.events);
        assertEquals(IComm.EConnectStatus.DISCONNECTED, rec.peers.get(0).getConnectStatus());
    }

    @Test
    public void bleServerStartsAgainAfterAdvertisingFails() throws Exception {
        Recorder rec = new Recorder();
        IServer server = PaxGLComm.getInstance(ctx).getBleServer(2, rec);
        // With this name, advertising fails to start. start runs on its own thread, and the wait
        // ends when that thread exits.
        adapter.setName("a name too long for one advertising packet");
        Thread t = new Thread(server::start);
        t.start();
        await(() -> !t.isAlive(), 5000); // the failure is delivered on the main looper
        // With a short name the second start succeeds, so a failed start leaves the server able to
        // start again. The expected events show one ERR_START and then a normal start and stop.
        adapter.setName("POS");
        startBleServer(server);
        server.stop();
        idle();
        assertEquals(List.of("error ERR_START", "started", "shutting", "stopped"), rec.events);
    }

    /**
     * Starts the server off the main thread, as it requires, and plays the stack's part: the
     * serial service follows the report of the first one, and notifications need a registered
     * server id (the shadow leaves it 0, where the framework refuses to notify).
     */
    static BluetoothGattServer startBleServer(IServer server) throws Exception {
        // The join is bounded at ten seconds. gattServer is the server's private field, read by
        // reflection.
        Thread t = new Thread(server::start);
        t.start();
        t.join(10000);
        BluetoothGattServer gatt = getField(server, "gattServer");
        // The first service in the list is the one the server added first.
        shadowOf(gatt).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, gatt.getServices().get(0));
        ReflectionHelpers.setField(gatt, "mServerIf", 1);
        return gatt;
    }

    @Test
    public void bleScanReportsLeDevicesAndFinishes() throws Exception {
        ScanRecorder listener = new ScanRecorder();
        IBtScanner scanner = PaxGLComm.getInstance(ctx).getBleScanner();
        // The scan's end is driven below by idling the looper five seconds. The await waits for
        // the scanner's thread to register its LE callback with the adapter.
        scanner.start(listener, 5);
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000);
        BluetoothAdapter.LeScanCallback radio = shadowOf(adapter).getSingleLeScanCallback();
        BluetoothDevice le = adapter.getRemoteDevice(MAC);
        shadowOf(le).setName("Reader");
        shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice classic = adapter.getRemoteDevice(MAC2);
        shadowOf(classic).setName("Headset");
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        // The LE device is reported twice and a classic device once. Only one entry is expected,
        // carrying the first signal value -55. So repeats are dropped and classic devices are
        // filtered out.
        radio.onLeScan(le, -55, new byte[0]);
        radio.onLeScan(le, -60, new byte[0]);
        radio.onLeScan(classic, -30, new byte[0]);
        idle();
        assertEquals(List.of("Reader/" + MAC + "/-55"), listener.found);
        // After five seconds the scan ends by itself. The listener is told once and the adapter
        // callback is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, listener.finished);
        assertEquals(0, shadowOf(adapter).getLeScanCallbacks().size());

        scanner.start(listener, 5);
        await(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty(), 5000);
        // stop reports finished right away, with no idle, which brings the count to two.
        // getBleScanner keeps returning the same scanner.
        scanner.stop();
        assertEquals(2, listener.finished);
        assertSame(scanner, PaxGLComm.getInstance(ctx).getBleScanner());
    }
}
