package com.pax.poscomm.usb;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.usb.config.USBCfg;
import com.pax.poscomm.usb.utils.USBProxyUtils;
import com.pax.poscomm.usb.utils.USBUtil;
import com.pax.poscomm.utils.ProxyUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;

/**
 * The USB channel (USB_tradition over 001's CommUsbHost) through the USB proxy, against a terminal
 * in CDC mode made of Robolectric's USB shadows plus a bulk-transfer shadow that plays a loopback
 * plug: what goes out on the OUT endpoint comes back on the IN endpoint.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbChannelTest.LoopbackBulkTransfer.class)
public class UsbChannelTest {

    /** Robolectric's connection treats every bulk transfer as outgoing; this one answers IN transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class LoopbackBulkTransfer extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            synchronized (pending) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    pending.write(buffer, offset, length);
                    return length;
                }
                byte[] all = pending.toByteArray();
                int n = Math.min(length, all.length);
                System.arraycopy(all, 0, buffer, offset, n);
                pending.reset();
                pending.write(all, n, all.length - n);
                return n;
            }
        }
    }

    /** A terminal with the vendor id of the maker's Android devices, which CommUsbHost drives as CDC. */
    private static UsbDevice terminal() {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "cfg", 0, 50);
        configuration.setInterfaces(new Parcelable[]{data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0327, 0x0001, 0, 0, 0, "maker", "terminal", "1.0",
                new UsbConfiguration[]{configuration}, "SN1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
    }

    @Test
    public void usbChannelFindsTheTerminalAndExchangesData() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        UsbDevice terminal = terminal();
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(terminal, true);

        assertTrue(USBProxyUtils.supportUSB(context));

        CommCfg.ConfigBuilder builder = new CommCfg.ConfigBuilder(context);
        USBCfg usbCfg = builder.createConnectConfig("USB");
        assertEquals(USBCfg.class, usbCfg.getClass());
        BaseProxy usb = ProxyUtils.getProxy(builder.setTimeout(500).build());
        assertEquals(0, usb.connect());

        CommRequest request = CommRequest.createRequest("USB");
        request.setData("\u0002ping\u0003\u00fe");
        assertEquals(0, usb.write(request));
        CommResponse response = CommResponse.createResponse("USB");
        byte[] buffer = new byte[16];
        response.setReadByBuffer(buffer, 4);
        assertEquals(4, usb.read(response));
        assertEquals("\u0002pin", new String(buffer, 0, 4, ISO_8859_1));
        // the per-read timeout of a response bounds the wait for the rest
        response.setReadByBuffer(buffer, 8);
        response.setTimeout(50);
        assertEquals(3, usb.read(response));
        assertEquals("g\u0003\u00fe", new String(buffer, 0, 3, ISO_8859_1));

        // the terminal is unplugged and back: the detach callback runs once, and the next write
        // finds the link lost and reconnects
        int[] detaches = {0};
        USBUtil.registerAttachDeviceBroadcast(context, () -> detaches[0]++);
        ShadowUsbManager usbManager = shadowOf(context.getSystemService(UsbManager.class));
        usbManager.removeUsbDevice(terminal);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, terminal);
        context.sendBroadcast(detached);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, detaches[0]);
        usbManager.addOrUpdateUsbDevice(terminal, true);
        assertEquals(0, usb.write(request));
        response.setReadByBuffer(buffer, 7);
        assertEquals(7, usb.read(response));
        usb.disconnect();

        // after a disconnect a write connects again, and a read fails
        assertEquals(0, usb.write(request));
        assertEquals(7, usb.read(response));
        usb.disconnect();
        assertEquals(-50, usb.read(response));
    }
}
