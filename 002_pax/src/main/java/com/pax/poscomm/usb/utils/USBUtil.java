/*
 * Helpers to find the peer USB device, pick its interface and bulk endpoints, and get permission
 * to use it. getDevice asks the commhelper host for peer devices, and hasPermission and
 * requestUSBPermissionIfNeed build on it. The permission flow first registers a one-shot receiver
 * for ACTION_USB_PERMISSION, then requestPermission hands the system a PendingIntent for that
 * action; the receiver reports the answer to a UsbPermissionCallback and unregisters itself.
 * registerAttachDeviceBroadcast runs a Runnable when a device with the same vendor and product id
 * is detached.
 */
package com.pax.poscomm.usb.utils;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.support.annotation.Keep;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.utils.CommLog;

import java.util.ArrayList;

@Keep
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class USBUtil {
    /**
     * Shared by the PendingIntent in requestPermission and the filter in
     * registerPermissionGrantBroadcast; both must use the same string for the answer to reach the
     * receiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.pax.poslink.USB_PERMISSION";

    /**
     * Returns false when no device is found or the USB service is unavailable.
     */
    public static boolean hasPermission(Context context){
        UsbDevice usbDevice = getDevice(context);
        if (null == usbDevice) {
            return false;
        }

        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager != null) {
            return mUsbManager.hasPermission(usbDevice);
        }

        return false;
    }

    /**
     * Returns the first bulk endpoint whose direction matches, such as UsbConstants.USB_DIR_IN or
     * USB_DIR_OUT, or null when none matches; endpoints of other transfer types are skipped.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint uep = usbInterface.getEndpoint(i);
            if (uep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (uep.getDirection() == direction) {
                    return uep;
                }
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public static UsbInterface getInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface uInterface = device.getInterface(i);
            if (android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA == uInterface.getInterfaceClass()) {
                return uInterface;
            } else if (android.hardware.usb.UsbConstants.USB_CLASS_COMM == uInterface.getInterfaceClass()) {
                return uInterface;
            }
        }
        return device.getInterface(0);
    }

    //get pax pos machine
    public static UsbDevice getDevice(Context context) {

        // A new host is created for each lookup; a null device list is treated as no device.
        ICommUsbHost host = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> devices = host.getPeerDevice();
        if (null == devices) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo device : devices) {
            // The first entry that isPaxDevice reports true for wins, in list order.
            if (device.isPaxDevice()) {
                return device.getDevice();
            }
        }
        return null;
    }

    public interface UsbPermissionCallback {

        void onGranted(UsbDevice usbDevice);

        void onFail();
    }

    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice usbDevice) {
        // Request code 0 means repeated calls reuse one PendingIntent for this action. Above API 30
        // it must be marked mutable, so that the system can add the device and the grant, and
        // name this package.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0);
        usbManager.requestPermission(usbDevice, pendingIntent);
    }

    /**
     * The receiver handles one answer: onGranted needs both the granted flag and a device, a
     * denial calls onFail, and a grant without a device calls neither.
     */
    public static void registerPermissionGrantBroadcast(Context context, final UsbPermissionCallback callback) {
        BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action)) {
                    synchronized (this) {
                        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (usbDevice != null) {
                                callback.onGranted(usbDevice);
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                }
                // Unregistering after the first answer means each permission request needs its own
                // new registration, as requestUSBPermissionIfNeed does.
                context.unregisterReceiver(this);
            }
        };
        // From API 33 a receiver of an app's own broadcast must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(permissionReceiver, new IntentFilter(ACTION_USB_PERMISSION));
        }
    }

    public static void registerAttachDeviceBroadcast(Context context, Runnable runnable) {
        // The PAX device is looked up at registration, as a detached device is no longer listed.
        UsbDevice paxDevice = getDevice(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Runs the callback only when the detached device has the same vendor and product
                // id as the PAX device listed at registration; if none was listed, nothing runs.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice disconnectDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (disconnectDevice != null && paxDevice != null) {
                        if (disconnectDevice.getProductId() == paxDevice.getProductId()
                                && disconnectDevice.getVendorId() == paxDevice.getVendorId()) {
                            runnable.run();
                        }
                    }
                }
            }
        };
        // The receiver is not returned, so it stays registered, and the runnable runs on every
        // matching detach.
        context.registerReceiver(receiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * Does nothing when permission is already held. The receiver is registered before the request
     * so the answer is not missed; when no device is found, it stays registered with no request
     * sent, and a toast asks for the device to be plugged in.
     */
    public static void requestUSBPermissionIfNeed(Context context) {
        if (!hasPermission(context)) {
            UsbDevice usbDevice = getDevice(context);
            registerPermissionGrantBroadcast(context, new UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice usbDevice) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted Fail");
                }
            });
            if (null == usbDevice) {
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                CommLog.v("Please plug in the POS machine with USB.");
            } else {
                UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                requestPermission(context, mUsbManager, usbDevice);
            }
        }
    }
}
