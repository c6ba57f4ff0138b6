package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;

/**
 * USB host channel to an attached device.
 */
public interface ICommUsbHost extends IComm {

    /**
     * An attached USB device with its interfaces.
     */
    interface IUsbDeviceInfo {
        UsbDevice getDevice();

        ArrayList<UsbInterface> getDeviceInterfaces();

        boolean isPaxDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * @param device the device to talk to
     * @param iface its interface, or null to pick one
     * @param endpointXferType endpoint transfer type, 0 for the default
     */
    void setUsbDevice(UsbDevice device, UsbInterface iface, int endpointXferType);

    void setPaxSpecialDevice(boolean isPaxSpecial);

    void setPaxDaemonMode(boolean isDaemonMode);
}
