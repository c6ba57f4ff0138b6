package com.pax.gl.commhelper.impl;

import static com.pax.gl.commhelper.impl.BtTestSupport.MAC;
import static com.pax.gl.commhelper.impl.BtTestSupport.MAC2;
import static com.pax.gl.commhelper.impl.BtTestSupport.await;
import static com.pax.gl.commhelper.impl.BtTestSupport.cancelledRecvCode;
import static com.pax.gl.commhelper.impl.BtTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.BtTestSupport.Recorder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

/** Connect failures, cancelled receives and connection limits of the Bluetooth and USB channels. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbHostTest.ShadowUsbPeerConnection.class)
public class BtUsbRulesTest {
    private Context ctx;
    private BluetoothAdapter adapter;
    private PaxGLComm comm;

    @Before
    public void setUp() {
        BtTestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        comm = PaxGLComm.getInstance(ctx);
    }

    private static void assertConnectFails(IComm c) {
        c.setConnectTimeout(300);
        try {
            c.connect();
            fail("connected");
        } catch (CommException e) {
            assertEquals(1, e.getErrCode());
        }
        assertEquals(IComm.EConnectStatus.DISCONNECTED, c.getConnectStatus());
    }

    private BluetoothDevice device(String mac, int type, int bond) {
        BluetoothDevice d = adapter.getRemoteDevice(mac);
        shadowOf(d).setType(type);
        shadowOf(d).setBondState(bond);
        return d;
    }

    @Test
    public void connectFailuresReportCode1() throws Exception {
        // classic, secure: the device will not bond (three attempts)
        assertConnectFails(comm.createBt(MAC));
        // classic: bonded, but the socket never connects within the timeout
        device(MAC2, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED)
                .createRfcommSocketToServiceRecord(ClassicBtTest.SPP).close();
        assertConnectFails(comm.createBt(MAC2));
        // BLE: not an LE device; an LE device that never answers
        device("00:11:22:33:44:77", BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED);
        assertConnectFails(comm.createBle("00:11:22:33:44:77"));
        device("00:11:22:33:44:88", BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_BONDED);
        assertConnectFails(comm.createBle("00:11:22:33:44:88"));
        // USB: no device chosen; a CDC device without a CDC interface
        ICommUsbHost usb = comm.createUsbHost();
        assertConnectFails(usb);
        usb.setUsbDevice(UsbHostTest.attach(ctx, 0x2FB8, 0x2001, 0xFF), null, 0);
        assertConnectFails(usb);
        // classic with the adapter off
        shadowOf(adapter).setEnabled(false);
        assertConnectFails(comm.createBt(false, MAC2));
    }

    @Test
    public void cancelledReceiveEndsWithCode7() throws Exception {
        BluetoothDevice dev = device(MAC, BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.BOND_BONDED);
        ICommBt bt = comm.createBt(MAC);
        bt.connect();
        assertEquals(7, cancelledRecvCode(bt));
        bt.disconnect();
        shadowOf(dev.createRfcommSocketToServiceRecord(ClassicBtTest.SPP)).getInputStreamFeeder().close();

        new BleTest.Peripheral(ctx, adapter, MAC2);
        ICommBt ble = comm.createBle(MAC2);
        ble.connect();
        assertEquals(7, cancelledRecvCode(ble));
        ble.disconnect();

        UsbHostTest.ShadowUsbPeerConnection.peer = new UsbHostTest.RawPeer();
        UsbHostTest.attach(ctx, 0x0327, 0x0001, 0x0A);
        ICommUsbHost usb = UsbHostTest.connectFirst(ctx);
        assertEquals(7, cancelledRecvCode(usb));
        usb.disconnect();

        Recorder rec = new Recorder();
        IServer server = comm.getBtServer(1, rec);
        server.start();
        BluetoothSocket s = shadowOf((BluetoothServerSocket) getField(server, "serverSocket")).deviceConnected(dev);
        await(() -> rec.peers.size() == 1, 5000);
        assertEquals(7, cancelledRecvCode(rec.peers.get(0)));
        server.stop();
        shadowOf(s).getInputStreamFeeder().close();
    }

    @Test
    public void serversRefusePeersPastMax() throws Exception {
        Recorder rec = new Recorder();
        IServer bt = comm.getBtServer(1, rec, true);
        bt.start();
        ShadowBluetoothServerSocket listening = shadowOf((BluetoothServerSocket) getField(bt, "serverSocket"));
        BluetoothSocket first = listening.deviceConnected(adapter.getRemoteDevice(MAC));
        await(() -> rec.peers.size() == 1, 5000);
        listening.deviceConnected(adapter.getRemoteDevice(MAC2));
        await(() -> rec.events.contains("error ERROR_MAX_CONNECTION"), 5000);
        // a disconnected peer no longer counts
        rec.peers.get(0).disconnect();
        BluetoothSocket third = listening.deviceConnected(adapter.getRemoteDevice(MAC2));
        await(() -> rec.peers.size() == 2, 5000);
        bt.stop();
        shadowOf(first).getInputStreamFeeder().close();
        shadowOf(third).getInputStreamFeeder().close();

        // the BLE server refuses to start on the main thread, and can start afterwards
        Recorder bleRec = new Recorder();
        IServer ble = comm.getBleServer(1, bleRec);
        ble.start();
        idle();
        assertEquals(List.of("error ERR_START"), bleRec.events);
        BluetoothGattServer gatt = BleTest.startBleServer(ble);
        BluetoothDevice p1 = device(MAC, BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_BONDED);
        BluetoothDevice p2 = device(MAC2, BluetoothDevice.DEVICE_TYPE_LE, BluetoothDevice.BOND_BONDED);
        shadowOf(gatt).notifyConnection(p1);
        shadowOf(gatt).notifyConnection(p2);
        idle();
        assertEquals(List.of("error ERR_START", "started", "peer " + MAC, "error ERROR_MAX_CONNECTION"), bleRec.events);
        assertTrue(shadowOf(gatt).isConnectionCancelled(p2));
        ble.stop();
    }
}
