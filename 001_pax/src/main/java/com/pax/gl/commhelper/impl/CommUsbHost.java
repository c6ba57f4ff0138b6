/*
 * Drives a USB device in Android host mode as a byte stream, with send, blocking and non-blocking
 * receive, reset and cancel. setUsbDevice picks the device and fixes the mode: POSVCOM devices use
 * a framed request/reply protocol (paxSend, paxRecv, recvAllPaxProtocol), and every other device
 * uses raw bulk transfers staged through a ring buffer (bulkTransferOut, readBuffered,
 * recvPacket). connect must come next. It waits for USB permission, finds and claims an interface,
 * looks up the endpoints and registers a receiver that disconnects when the same device is
 * detached. Every framed exchange sends a 4-byte header carrying a 4-bit sequence, a command id, a
 * little-endian length and a split XOR checksum, and the peer's buffer sizes from status replies
 * limit how much is sent or requested. isConnected and isRecving are shared with disconnect and
 * cancelRecv, which clear isRecving without waiting for the lock held by send and recv.
 */
package com.pax.gl.commhelper.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

//only for USB host mode

class CommUsbHost extends BaseComm implements ICommUsbHost {

    private UsbManager usbManager = null;
    /**
     * Set only by a non-null argument to setUsbDevice. connect throws CommException(1) while it is
     * null, and the detach receiver compares broadcast devices against it.
     */
    private UsbDevice usbDevice = null; // 当前要连接的设备
    /**
     * Cleared by disconnect and by claimDeviceInterface before reopening. findEndpoints reads its
     * endpoints, so it must be set before that call.
     */
    private UsbInterface claimedInterface = null; // claimInterface成功后才赋值
    /**
     * Once connect has found an interface it stays here, so a later connect on the same object
     * claims that interface again instead of searching.
     */
    private UsbInterface deviceInterface = null; // 要claim的interface, null时connect中自动查找然后赋值
    /**
     * findEndpoints skips every endpoint whose type differs from this. connect overwrites it with
     * bulk whenever it searches for the interface itself.
     */
    private int endpointXferType ; // 连接的设备传输类型
    private Context context;
    /**
     * Read on each paxRecv call. While true, the status query is skipped and each frame asks for
     * the full remaining length.
     */
    private boolean paxSpecialDevice = true; // 设置此属性,接收前不再查询对端可用数据
    /**
     * Only the CDC search in connect honours it. The framed-protocol search always takes the first
     * matching interface.
     */
    private boolean daemonMode = false; // 查找interface时取最后一个匹配的interface
    /**
     * required for receive USB permission
     */
    private PermissionWaiter permissionWaiter;

    /**
     * Both endpoints are replaced only when findEndpoints succeeds, and either may be null because
     * one matching endpoint is enough. send throws while the OUT one is null. recv and
     * recvNonBlocking throw, and reset returns, while the IN one is null.
     */
    private UsbEndpoint endpointOut = null;
    private UsbEndpoint endpointIn = null;

    /**
     * Stay -1 until findEndpoints runs. After that they set the chunk size of every bulk transfer,
     * the size of readBuffered's read and the zero-length-packet test in readProtoFrame.
     */
    private int endpointInMaxSize = -1;
    private int endpointOutMaxSize = -1;

    /**
     * Created once, with 5 * 1024 bytes, by setUsbDevice when the device is not POSVCOM, and kept
     * across later device changes. readBuffered and recvPacket stage IN data here, and disconnect
     * and reset empty it.
     */
    private RingBuffer ringBuffer = null;
    /**
     * Opened and recorded by claimDeviceInterface. disconnect closes it but keeps the reference,
     * so isConnected is what stops further use.
     */
    private UsbDeviceConnection usbConnection = null;

    /**
     * setUsbDevice sets it true only for POSVCOM devices. send, recv, reset and recvNonBlocking
     * each branch on it.
     */
    private boolean paxProtocol = true; // 数据传输时是否用自定义的协议,默认为使用
    /**
     * Set by recv for the duration of its loop. cancelRecv, disconnect and reset clear it from
     * other threads, and recv then throws CommException(7) on its next pass.
     */
    private boolean isRecving = false;
    /**
     * Set only as the last step of a successful connect, and cleared when disconnect closes the
     * connection. Both bulk helpers test it before every chunk and return -101 once it is false.
     */
    private boolean isConnected = false;

    /**
     * findInterface matches class, subclass and protocol exactly. This vendor-specific triple is
     * searched in framed mode, and the CDC triple below in raw mode.
     */
    private final int paxInterfaceClass = 0xFF; //Pax vendor specific class
    private final int paxInterfaceSubclass = 0;
    private final int paxInterfaceProtocol = 0;
    private final int cdcInterfaceClass = 0x0A; //CDC interface class
    private final int cdcInterfaceSubclass = 0;
    private final int cdcInterfaceProtocol = 0;

    private final int protoVersion = 0x0002;
    /**
     * classifyDevice compares against these IDs. A device that matches none of its cases is
     * USB_OTHER_VENDOR.
     */
    private final int traditionalProductId = 0x0101;
    private final int traditionalVendorId = 0x1234;
    private final int paydroidVendorId = 0x0327;
    private final int newPaxVendorId = 0x2FB8;
    /**
     * One frame, header included, never exceeds this size. paxSend puts at most 508 payload bytes
     * after the header, and readProtoFrame asks for at most 507.
     */
    private final int protoBufferSize = 512;
    /**
     * Payload always starts at this offset in tbuf and protoBuffer. Bytes 0-3 hold the sequence,
     * the command id and the little-endian length.
     */
    private final int protoHeaderSize = 4;

    /**
     * Non-null exactly while a detach receiver is registered. connect registers one only when this
     * is null, and disconnect unregisters it and clears the field.
     */
    private BroadcastReceiver detachReceiver = null;

    //<editor-fold desc="API">

    public CommUsbHost(Context context) {
        // The detach receiver, the permission receiver and the permission PendingIntent all use
        // this application context.
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        paxProtocol = true;
    }

    /**
     * 获取当前usb peer设备列表
     *
     */
    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        // Returns an empty list, never null, when the platform reports no USB host feature.
        // Otherwise there is one entry per attached device, in the device map's iteration order,
        // marked isPaxDevice when classifyDevice gives anything other than USB_OTHER_VENDOR.
        GLCommDebug.d("CommUsbHost",">>>GetPeerDevice");

        ArrayList<IUsbDeviceInfo> usbDeviceInfos = new ArrayList<IUsbDeviceInfo>();

        // Check if the device supports USB host
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            GLCommDebug.d("CommUsbHost","SUPPORT USB HOST!");
        } else {
            GLCommDebug.e("CommUsbHost", "NOT SUPPORT USB HOST!");
            return usbDeviceInfos;
        }

        HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        GLCommDebug.d("CommUsbHost","device counts: " + map.size());

        for (UsbDevice device : map.values()) {
            GLCommDebug.d("CommUsbHost","###########################################");
            GLCommDebug.d("CommUsbHost","" + device);

            UsbDeviceInfo usbDeviceInfo = new UsbDeviceInfo();
            usbDeviceInfo.setDevice(device);
            if (classifyDevice(device) != UsbDeviceType.USB_OTHER_VENDOR) {
                usbDeviceInfo.setIsPaxDevice(true);
            } else {
                usbDeviceInfo.setIsPaxDevice(false);
            }

            // Every interface is listed in index order, whatever its class, so a caller can choose
            // one to pass to setUsbDevice.
            usbDeviceInfo.setDeviceInterfaces(listInterfaces(device)); // 列出device对应的interface

            usbDeviceInfos.add(usbDeviceInfo);
            GLCommDebug.d("CommUsbHost","###########################################");
        }
        return usbDeviceInfos;
    }

    /**
     * 指定设备连接
     *
     * @param device            要连接的usb device
     * @param iface             指定连接的interface, 传入null自动选择
     * @param endPointXferType #UsbConstants.USB_ENDPOINT_XFER_BULK
     */
    @Override
    synchronized public void setUsbDevice(UsbDevice device, UsbInterface iface, int endPointXferType) {
        // Chooses the transfer mode now rather than in connect. POSVCOM selects the framed
        // protocol. CDC, which getDeviceCategory also returns for every other device, selects raw
        // bulk transfers with the ring buffer. A null device returns early and keeps the previous
        // selection. An open connection is not touched: the new device, interface and transfer
        // type take effect at the next connect, and a non-null iface keeps endPointXferType as
        // given.
        GLCommDebug.d("CommUsbHost",">>>setUsbDevice");

        if (device == null) {
            return;
        }

        // 对于Pax device,通过getDeviceCategory判断是CDC还是POSVCOM
        // 非Pax device默认为CDC
        UsbDeviceCategory type = getDeviceCategory(device);
        if (type == UsbDeviceCategory.POSVCOM) {
            paxProtocol = true;
        } else {
            paxProtocol = false;
            if (ringBuffer == null) {
                ringBuffer = new RingBuffer(5 * 1024);
            }
        }

        usbDevice = device;
        deviceInterface = iface;
        endpointXferType = endPointXferType;
    }

    @Override
    public void setPaxSpecialDevice(boolean isPaxSpecial) {
        // Read again by each paxRecv call, so it may change between receives.
        paxSpecialDevice = isPaxSpecial;
    }

    @Override
    public void setPaxDaemonMode(boolean isDaemonMode) {
        // Takes effect the next time connect has to search for a CDC interface.
        GLCommDebug.d("CommUsbHost","setPaxDaemonMode:" + isDaemonMode);
        daemonMode = isDaemonMode;
    }

    /**
     * Tests vendor ID and product ID in order. Example: vendor 0x2FB8 with product 0x1A01 gives
     * 0x1A01 & 0xF000 = 0x1000, so the result is USB_PAX_TRADITIONAL_REG. Product 0x3005 under
     * that vendor has high nibble 0x3000, matches no case and falls through to USB_OTHER_VENDOR.
     * Vendor 0x1234 with any product other than 0x0101 falls through the same way.
     */
    private UsbDeviceType classifyDevice(UsbDevice device) {
        // Check if the device has pax VID
        GLCommDebug.d("CommUsbHost","getVendorId = " + Integer.toHexString(device.getVendorId()));

        if ((device.getVendorId() == traditionalVendorId) && (device.getProductId() == traditionalProductId)) {
            GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_PAX_TRADITIONAL_UNREG (old monitor,prolin or " +
                    "allwinner Paydroid device)");
            return UsbDeviceType.USB_PAX_TRADITIONAL_UNREG;

        } else if (device.getVendorId() == paydroidVendorId) {
            GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_PAX_PAYDROID_UNREG (old Qualcomm Paydroid device)");
            return UsbDeviceType.USB_PAX_PAYDROID_UNREG;

        } else if (device.getVendorId() == newPaxVendorId) {
            // for PAX VID device, we check product ID, higher 4 bits (bit 12~bit15) indicate different module
            if ((device.getProductId() & 0xF000) == 0x0000) {
                GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new monitor, runth device)");
                return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
            } else if ((device.getProductId() & 0xF000) == 0x1000) {
                GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_PAX_TRADITIONAL_REG (new prolin device)");
                return UsbDeviceType.USB_PAX_TRADITIONAL_REG;
            } else if ((device.getProductId() & 0xF000) == 0x2000) {
                GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_PAX_PAYDROID_REG (new Paydroid device)");
                return UsbDeviceType.USB_PAX_PAYDROID_REG;
            }
        }

        GLCommDebug.d("CommUsbHost","getPaxUsbDeviceType = USB_OTHER_VENDOR (not pax usb device)");
        return UsbDeviceType.USB_OTHER_VENDOR;
    }

    /**
     * The two PAYDROID types are always CDC. The two TRADITIONAL types are split by the low nibble
     * of the product ID. Example: vendor 0x1234, product 0x0101 is TRADITIONAL_UNREG with low
     * nibble 1, so POSVCOM. Vendor 0x2FB8, product 0x1003 is TRADITIONAL_REG with low nibble 3; it
     * is logged as unsupported and treated as CDC.
     */
    private UsbDeviceCategory getDeviceCategory(UsbDevice device) {
        GLCommDebug.d("CommUsbHost","getProductId = " + Integer.toHexString(device.getProductId()));

        UsbDeviceType type = classifyDevice(device);
        if ((type == UsbDeviceType.USB_PAX_PAYDROID_UNREG) || (type == UsbDeviceType.USB_PAX_PAYDROID_REG)) {
            GLCommDebug.d("CommUsbHost","EUsbDeviceCategory = CDC");
            return UsbDeviceCategory.CDC;
        } else if ((type == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG) || (type == UsbDeviceType.USB_PAX_TRADITIONAL_REG)) {
            // lower 4 bits of the product ID: 1 = POSVCOM, 2 = CDC
            if ((device.getProductId() & 0xF) == 0x0001) {
                GLCommDebug.d("CommUsbHost","EUsbDeviceCategory = POSVCOM");
                return UsbDeviceCategory.POSVCOM;
            } else if ((device.getProductId() & 0xF) == 0x0002) {
                GLCommDebug.d("CommUsbHost","EUsbDeviceCategory = CDC");
                return UsbDeviceCategory.CDC;
            } else {
                GLCommDebug.e("CommUsbHost","Not suport this category)");
            }
        }

        // Reached for USB_OTHER_VENDOR and for unknown low nibbles, so any device not identified
        // as POSVCOM is driven as CDC.
        return UsbDeviceCategory.CDC;
    }

    /**
     * 连接设备
     */
    @Override
    synchronized public void connect() throws CommException {
        // Each failing step throws CommException(1), and only the endpoint failure closes what was
        // opened, through disconnect. The order matters. Opening needs permission, and the vendor
        // request and the endpoint lookup need the claimed connection. Only after all of them
        // succeed is the connection marked usable.
        GLCommDebug.d("CommUsbHost",">>>connect");

        if (usbDevice == null) {
            GLCommDebug.e("CommUsbHost","not set device to be connected");
            throw new CommException(1);
        }

        // Returns -1 when permission is denied or the wait for it passes connectTimeout
        // milliseconds.
        int ret = requestPermission(usbDevice, connectTimeout);
        if (ret < 0) {
            GLCommDebug.e("CommUsbHost", "requestPermission error");
            throw new CommException(1);
        }

        // 根据设备选择对应的interface
        UsbDeviceType type = classifyDevice(usbDevice);
        // An interface passed to setUsbDevice is used as it is. Otherwise framed mode takes the
        // first vendor-specific match, and raw mode takes the first CDC match, or the last one in
        // daemon mode.
        if (paxProtocol) {
            if (deviceInterface == null) {
                deviceInterface = findInterface(usbDevice, paxInterfaceClass, paxInterfaceSubclass, paxInterfaceProtocol, false);
                //deviceInterface0:bulk
                endpointXferType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        } else {
            if (deviceInterface == null) {
                deviceInterface = findInterface(usbDevice, cdcInterfaceClass, cdcInterfaceSubclass, cdcInterfaceProtocol, daemonMode);
                endpointXferType = UsbConstants.USB_ENDPOINT_XFER_BULK;
            }
        }

        if (deviceInterface == null) {
            GLCommDebug.e("CommUsbHost", "invalid device interface");
            throw new CommException(1);
        }

        // claimDeviceInterface first releases and closes any earlier connection, so calling
        // connect again reopens the device.
        if (!claimDeviceInterface()) {
            GLCommDebug.e("CommUsbHost", "claimInterface error");
            throw new CommException(1);
        }

        // Only the two TRADITIONAL types get this vendor control request, with a 200 ms timeout. A
        // negative result is logged and connect goes on.
        if ((type == UsbDeviceType.USB_PAX_TRADITIONAL_UNREG) || (type == UsbDeviceType.USB_PAX_TRADITIONAL_REG)) {
            // 将pax设置为v2.00
            // bRequest = 0x01,bmRequestType(0x40):out，vendor，设备, wValue:2.00, wIndex:0,data:无
            GLCommDebug.d("CommUsbHost","set pax transfer protocol to v2.00");

            ret = usbConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT, 1, 0x0200, 0, null, 0, 200);
            if (ret < 0) {
                GLCommDebug.w("CommUsbHost", "controlTransfer err:" + ret);
            }
        }

        // Fails when the claimed interface has no endpoint of endpointXferType.
        if (!findEndpoints()) {
            GLCommDebug.e("CommUsbHost", "findEndpoints error");
            // releases the claimed interface and closes the connection opened above
            disconnect();
            throw new CommException(1);
        }

        // register listener of detach action, disconnect when the connected device is detached
        IntentFilter intentFilter = new IntentFilter();
        // Attach broadcasts are received too, but they are only logged.
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Created and registered only when none is registered, so a repeated connect without
        // disconnect keeps the first receiver.
        if (detachReceiver == null) {
            detachReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null) {
                        GLCommDebug.d("CommUsbHost", "vid=" + usbDevice.getVendorId());
                        GLCommDebug.d("CommUsbHost", "pid=" + usbDevice.getProductId());
                        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                            GLCommDebug.d("CommUsbHost", "ACTION_USB_DEVICE_ATTACHED");
                        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                            GLCommDebug.w("CommUsbHost", ">>>ACTION_USB_DEVICE_DETACHED");
                            // The local usbDevice is the device from the broadcast, and the
                            // qualified field is the one selected here. Id, name, vendor and
                            // product must all match, so detaching any other device leaves the
                            // connection open.
                            if (CommUsbHost.this.usbDevice != null && usbDevice.getDeviceId() == CommUsbHost.this.usbDevice.getDeviceId()
                                    && usbDevice.getDeviceName().equals(CommUsbHost.this.usbDevice.getDeviceName())
                                    && (usbDevice.getVendorId() == CommUsbHost.this.usbDevice.getVendorId())
                                    && (usbDevice.getProductId() == CommUsbHost.this.usbDevice.getProductId())) {
                                GLCommDebug.w("CommUsbHost", ">>>call disconnect");
                                // disconnect clears isRecving before taking the lock, so a recv
                                // loop on another thread can stop and release it.
                                disconnect();
                            }
                        }
                    }
                }
            };
            context.registerReceiver(detachReceiver, intentFilter);
        }

        // Set only here, after every step above has succeeded.
        isConnected = true;
        GLCommDebug.d("CommUsbHost", ">>>connect success");
    }

    /**
     * 断开连接
     */
    @Override
    public void disconnect() {
        // Not synchronized as a whole. isRecving is cleared first so that a recv in progress can
        // leave its loop with CommException(7) and free the lock, which disconnect then takes to
        // release resources.
        GLCommDebug.d("CommUsbHost", ">>>disconnect");

        isRecving = false;

        synchronized (this) {
            GLCommDebug.d("CommUsbHost", ">disconnect");
            // Buffered raw-mode bytes are dropped so that a later connection does not return them.
            if (ringBuffer != null) {
                ringBuffer.reset();
            }

            // usbConnection keeps its reference after close. Setting isConnected to false is what
            // makes send, recv and the bulk helpers refuse further use.
            if (usbConnection != null) {
                if (claimedInterface != null) {
                    usbConnection.releaseInterface(claimedInterface);
                    claimedInterface = null;
                    GLCommDebug.d("CommUsbHost", "release inteface");
                }
                usbConnection.close();
                isConnected = false;
                GLCommDebug.d("CommUsbHost", "device connection has been closed");
            }

            if (detachReceiver != null) {
                // Clearing the field lets the next connect register a new receiver, because
                // connect only registers one when this field is null.
                context.unregisterReceiver(detachReceiver);
                detachReceiver = null;
            }
        }
    }

    /**
     * 到底层驱动发送数据
     *
     * @param sendData 要发送的数据
     */
    @Override
    synchronized public void send(byte[] sendData) throws CommException {
        // Checks run in this order: no open connection or no OUT endpoint throws CommException(2),
        // and null or empty data returns without sending. Framed mode sends through paxSend. Raw
        // mode writes the whole array with bulkTransferOut under the configured send timeout.
        GLCommDebug.d("CommUsbHost",">>>send");

        if ((usbConnection == null) || (!isConnected)) {
            GLCommDebug.e("CommUsbHost", "send error - not connected");
            throw new CommException(2);
        }

        if (endpointOut == null) {
            GLCommDebug.e("CommUsbHost", "send error -mEndpointOut==null");
            throw new CommException(2);
        }

        if (sendData == null || sendData.length == 0) {
            GLCommDebug.d("CommUsbHost", "no data, noting to do");
            return;
        }

        GLCommDebug.d("CommUsbHost", "send data len=" + sendData.length);

        int ret = 0;

        if (paxProtocol) {
            GLCommDebug.d("CommUsbHost", ">>>pax protocol send");
            ret = paxSend(sendData);
        } else //emulation mode(usb/usb rndis/pos vcom/pos vcom rndis)
        {
            ret = bulkTransferOut(sendData, sendData.length, getSendTimeout());
        }

        // A negative result is -1 from a failed first framed chunk, or -100 or -101 from
        // bulkTransferOut in raw mode.
        if (ret < 0) {
            GLCommDebug.e("CommUsbHost", "send error " + ret);
            throw new CommException(2);
        }

        // A partial framed send also fails here. Example: 2000 bytes go as frames of 508, 508, 508
        // and 476. If the third frame fails, paxSend returns 1016 and this throws
        // CommException(2), even though 1016 bytes were sent.
        if (ret != sendData.length) {
            GLCommDebug.w("CommUsbHost", "send error, has send data bytes =  " + ret);
            throw new CommException(2);
        }

        GLCommDebug.d("CommUsbHost", "send success, send data bytes =  " + ret);
        return;
    }

    /**
     * 从驱动接收数据
     *
     * @param expLen 要接收的数据长度
     * @return reved data
     */
    @Override
    synchronized public byte[] recv(int expLen) throws CommException {
        // Collects up to expLen bytes until the configured receive timeout. A timeout is not an
        // error: recv returns what has arrived, trimmed, or an empty array. Inside the loop only
        // -101 (connection closed) and a cleared isRecving throw. Zero results and other negative
        // codes just repeat the attempt.
        GLCommDebug.d("CommUsbHost",">>>recv, expLen=" + expLen);
        if ((usbConnection == null) || (!isConnected)) {
            GLCommDebug.e("CommUsbHost", "recv error - not connected");
            throw new CommException(3);
        }

        if (endpointIn == null) {
            GLCommDebug.e("CommUsbHost", "recv error -mEndpointIn==null");
            throw new CommException(3);
        }

        if (expLen <= 0) {
            GLCommDebug.w("CommUsbHost", "expect len <=0, nothing to do");
            return new byte[0];
        }

        byte[] retBuffer = new byte[expLen];
        isRecving = true;

        long curTime = System.currentTimeMillis();
        // The deadline is tested before each attempt, so the last attempt can run up to its own
        // 200 ms or 100 ms transfer timeout past it.
        long end = curTime + getRecvTimeout();

        int ret = 0;
        int offset = 0;
        while (true) {
            if (offset >= expLen) {
                break;
            }

            curTime = System.currentTimeMillis();
            if (curTime >= end) {
                break;
            }

            // A cancel discards any bytes already collected in retBuffer.
            if (!isRecving) {
                GLCommDebug.w("CommUsbHost", "recv terminated! currently recved " + offset);
                throw new CommException(7);
            }

            if (paxProtocol) {
                GLCommDebug.d("CommUsbHost", ">>>pax protocol recv,remaining data len =" + (expLen - offset));
                // Framed mode reads one frame per pass, of at most 507 bytes, with a 200 ms
                // timeout per exchange.
                ret = paxRecv(retBuffer, offset, expLen - offset, 200);
            } else {
                GLCommDebug.d("CommUsbHost", ">>>normal recv,remaining data len =" + (expLen - offset));
                // Raw mode either copies from the ring buffer or refills it with one packet. In
                // the refill case it returns 0 and the next pass copies the bytes out.
                ret = readBuffered(retBuffer, offset, expLen - offset, 100);
            }

            // Zero and codes such as -100 or -1 to -5 fall through, and the loop tries again until
            // the deadline.
            if (ret > 0) {
                offset += ret;
                continue;
            } else if (ret == -101) {
                GLCommDebug.e("CommUsbHost", "recv error");
                throw new CommException(3);
            }

        }

        isRecving = false;

        if (offset > 0) {
            GLCommDebug.d("CommUsbHost", "recved len=" + offset);
            // Example: expLen 100 with 60 bytes received by the deadline returns a new 60-byte
            // array copied from retBuffer.
            if (offset < expLen) {
                GLCommDebug.w("CommUsbHost", "recv not enough data");
                byte[] temp = new byte[offset];
                System.arraycopy(retBuffer, 0, temp, 0, offset);
                return temp;
            }
            return retBuffer;
        } else {
            GLCommDebug.d("CommUsbHost", "recv nothing ");
            return new byte[0];
        }

    }

    /**
     * 功能: 获取当前设备连接状态
     *
     * @return CONNECTED和DISCONNECTED
     */
    @Override
    public IComm.EConnectStatus getConnectStatus() {
        // Reflects isConnected only. A detach of the connected device changes it through the
        // receiver's call to disconnect.
        if (isConnected) {
            return IComm.EConnectStatus.CONNECTED;
        } else {
            return IComm.EConnectStatus.DISCONNECTED;
        }
    }

    @Override
    public void cancelRecv() {
        GLCommDebug.d("CommUsbHost", ">>>cancelRecv");
        // Not synchronized, so it can run while recv holds the lock. recv notices the cleared flag
        // after its current transfer attempt returns.
        isRecving = false;
    }

    @Override
    public void reset() {

        // Discards pending input. It returns without effect when not connected or without an IN
        // endpoint. It clears isRecving before taking the lock so that a running recv can give the
        // lock up.
        GLCommDebug.d("CommUsbHost", ">>>reset");

        if ((usbConnection == null) || (!isConnected)) {
            GLCommDebug.d("CommUsbHost", "reset - not connected");
            return;
        }

        if (endpointIn == null) {
            GLCommDebug.e("CommUsbHost", "reset -mEndpointIn==null");
            return;
        }

        isRecving = false;

        synchronized (this) {
            GLCommDebug.d("CommUsbHost", ">reset");
            // Raw mode empties the ring buffer, then reads packets of up to 1024 bytes with a 100
            // ms timeout until one comes back empty or null.
            if (!paxProtocol) {
                byte[] ret;
                if (ringBuffer != null) {
                    ringBuffer.reset();
                }
                boolean hasDataFlag = true;
                while (hasDataFlag) {
                    ret = recvPacket();
                    if ((ret != null) && (ret.length != 0)) {
                        continue;
                    } else {
                        hasDataFlag = false;
                        GLCommDebug.d("CommUsbHost", "clear cache buffer success");
                        return;
                    }
                }
            } else {
                // Framed mode runs one status query and reads only the amount the peer reported at
                // that moment. The bytes read are dropped.
                recvAllPaxProtocol();
            }
        }
    }

    /**
     * 先查询有没有数据可读,有则读取; 否则立即返回"" <br/>
     * 不阻塞
     */
    @Override
    synchronized public byte[] recvNonBlocking() throws CommException {
        // Does one round of reading with short per-transfer timeouts instead of waiting for a
        // given amount. Framed mode returns everything the peer reported in one status reply, or
        // an empty array. Raw mode returns the buffered bytes, or else the result of one read of
        // up to 1024 bytes. A null result means the connection closed and throws CommException(3).
        GLCommDebug.d("CommUsbHost", ">>>recvNonBlocking");

        if ((usbConnection == null) || (!isConnected)) {
            GLCommDebug.d("CommUsbHost", "recvNonBlocking - not connected");
            throw new CommException(3);
        }

        if (endpointIn == null) {
            GLCommDebug.e("CommUsbHost", "reset -mEndpointIn==null");
            throw new CommException(3);
        }

        byte[] ret;

        if (paxProtocol) {
            GLCommDebug.d("CommUsbHost", ">>>pax protocol recv");
            ret = recvAllPaxProtocol();
            if (ret == null) {
                GLCommDebug.e("CommUsbHost", "connection closed");
                throw new CommException(3);
            }

            return ret;
        }

        ret = recvPacket();
        if (ret == null) {
            GLCommDebug.e("CommUsbHost", "call system inteface error or connection invalid");
            throw new CommException(3);
        }

        return ret;
    }


    //</editor-fold>

    //<editor-fold desc="private POSVCOM method">

    /**
     * 带缓冲的数据读取
     *
     * @param retBuffer
     * @param offset
     * @param expLen
     * @param timeout
     * @return read data len.
     * <ul>
     * <li>positive int(>0), read data len</li>
     * <li>0, no data copied to retBuffer yet</li>
     * <li> -100, device call bulkTransfer inteface error </li>
     * <li>-101, connection is closed </li>
     * </ul>
     */
    private int readBuffered(byte[] retBuffer, int offset, int expLen, int timeout) {
        // Used only in raw mode, where setUsbDevice has created ringBuffer, and serves from it
        // first. Example: with 30 bytes buffered and expLen 50, 30 bytes are copied and 30 is
        // returned. Only when the buffer is empty does it read one packet of at most
        // endpointInMaxSize bytes into the ring buffer and return 0, leaving the copy to the next
        // call. Negative transfer codes are passed through.
        int ringBufferAvailable = ringBuffer.available();
        int ret;
        if (ringBufferAvailable > 0) {
            if (ringBufferAvailable >= expLen) {
                ringBuffer.read(retBuffer, offset, expLen);
                return expLen;
            } else {
                ringBuffer.read(retBuffer, offset, ringBufferAvailable);
                return ringBufferAvailable;
            }
        }
        // A request of exactly one max packet makes bulkTransferIn issue a single transfer.
        byte[] temp = new byte[endpointInMaxSize];
        ret = bulkTransferIn(temp, endpointInMaxSize, timeout);
        if (ret > 0) {
            ringBuffer.write(temp, ret);
        } else if (ret < 0) {
            temp = null;
            return ret;
        }
        temp = null;
        return 0;
    }

    /**
     * 接收一包数据
     *
     * @return read data, read data len: packetData.length
     */
    private byte[] recvPacket() {
        // Anything already buffered is returned first, as ringBuffer.read() gives it, without
        // touching the endpoint.
        if ((ringBuffer != null) && (ringBuffer.available() > 0)) {
            return ringBuffer.read();
        }

        final int MAX_SIZE = 1024;
        byte[] buffer = new byte[MAX_SIZE];
        // bulkTransferIn splits the 1024 bytes into max-packet chunks and stops at the first short
        // one. Example: with 64-byte packets and 100 bytes waiting, it reads 64 then 36 and
        // returns 100, which is copied into a 100-byte array.
        int ret = bulkTransferIn(buffer, MAX_SIZE, 100);
        if (ret > 0) {
            if (ret == MAX_SIZE) {
                // A completely filled buffer is returned without copying.
                return buffer;
            } else {
                byte[] tmp = new byte[ret];
                System.arraycopy(buffer, 0, tmp, 0, ret);
                return tmp;
            }
        } else if (ret == -101) {
            // connection is closed
            return null;
        }

        // Empty both for a zero-length read (0) and for a transfer error (-100), so callers treat
        // both as no data.
        return new byte[0];
    }
    //</editor-fold>

    //<editor-fold desc="private PAX protocol method">
    private int peerSendBufferSize = -1;
    /**
     * Both sizes start at -1, meaning not yet known, and are set from a status reply. The
     * little-endian value at offset 12 is what the peer has waiting to send, and the one at offset
     * 16 is its room to receive. sendProtoFrame also refreshes the receive room from each data
     * reply.
     */
    private int peerRecvBufferSize = -1;
    /**
     * A 4-bit counter advanced once per exchange by fetchPeerStatus, sendProtoFrame and
     * sendProtoCommand, and kept across that exchange's retries. Replies must echo it in byte 0.
     * It starts at 0, so the first exchange uses 1, and 15 wraps to 0 because (15 + 1) & 0xf is 0.
     */
    private byte sequence;

    /**
     * Cuts the data into chunks of at most 508 bytes and copies each one behind the 4-byte header
     * in tbuf. It advances by whatever sendProtoFrame reports, which can be less than the chunk
     * when the peer's room is smaller; the rest of that chunk is copied again on the next pass.
     * Example: 1200 bytes with ample peer room go as 508, 508 and 184.
     */
    private int paxSend(byte[] buffer) {
        int tlen = 0;
        int ret;
        byte[] tbuf = new byte[protoBufferSize];
        int dataLen = buffer.length;
        // The deadline only limits waiting on a full peer: it is tested only when a frame returns
        // 0.
        long end = System.currentTimeMillis() + getSendTimeout();

        tlen = 0;
        while (tlen < dataLen) {
            int toBeSendLen;
            if ((dataLen - tlen) > (protoBufferSize - protoHeaderSize)) {
                toBeSendLen = protoBufferSize - protoHeaderSize;
            } else {
                toBeSendLen = dataLen - tlen;
            }

            System.arraycopy(buffer, tlen, tbuf, protoHeaderSize, toBeSendLen);
            // Each exchange uses a 200 ms transfer timeout, whatever the send timeout is.
            ret = sendProtoFrame(tbuf, toBeSendLen, 200);
            if (ret < 0) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut ret:" + ret + "\n");
                tbuf = null;
                // A failure on the first chunk returns -1. A later failure returns the bytes sent
                // so far, which send() rejects as a short write. A return of 0 (peer full) makes
                // no progress, and the loop tries again until the send timeout has passed.
                if (tlen == 0) {
                    return -1;
                }
                break;
            } else if (ret == 0 && System.currentTimeMillis() >= end) {
                GLCommDebug.e("CommUsbHost", "peer has no room until send timeout");
                break;
            } else {
                tlen += ret;
            }
        }

        tbuf = null;
        return tlen;
    }

    /**
     * A single frame buffer shared by paxRecv and recvAllPaxProtocol. sendProtoCommand writes the
     * request into it, the reply overwrites it with payload from offset 4, and the contents stay
     * valid until the next frame is read.
     */
    private byte[] protoBuffer = new byte[protoBufferSize];

    /**
     * With paxSpecialDevice false, it first queries the peer's status. A failure code is returned
     * as it is, and an empty peer causes a 50 ms sleep and a return of 0. Otherwise the request is
     * cut to what the peer holds; for example, 300 wanted with 120 waiting asks for 120.
     * readProtoFrame then caps the request at 507 bytes, and the received payload is copied from
     * offset 4 of protoBuffer into retBuffer at offset.
     */
    private int paxRecv(byte[] retBuffer, int offset, int expLen, int timeout) {
        int retDataLen;

        if (!paxSpecialDevice) {
            retDataLen = fetchPeerStatus(timeout);
            if (retDataLen < 0) {
                return retDataLen;
            }

            if (peerSendBufferSize <= 0) {
                SystemClock.sleep(50);
                return 0;
            }

            if (expLen > peerSendBufferSize) {
                expLen = peerSendBufferSize;
            }
        }

        retDataLen = readProtoFrame(protoBuffer, expLen, timeout);
        if (retDataLen > 0) {
            System.arraycopy(protoBuffer, protoHeaderSize, retBuffer, offset, retDataLen);
        }

        return retDataLen;
    }

    /**
     * <ul>
     * <li>null: connection is closed (-101)</li>
     * <li>empty bytes array: no data, or a transfer error</li>
     * <li>not empty array, read data</li>
     * </ul>
     */
    private byte[] recvAllPaxProtocol() {
        // Fetches the status once with a 200 ms timeout, then drains exactly the amount the peer
        // reported. null stands only for a closed connection (-101), and any other status failure
        // gives an empty array.
        int ret = fetchPeerStatus(200);
        if (ret < 0) {
            GLCommDebug.e("CommUsbHost", "cmdStatus=" + ret);
            if (ret == -101) {
                // connection is closed
                return null;
            } else {
                return new byte[0];
            }
        } else if (peerSendBufferSize <= 0) {
            GLCommDebug.d("CommUsbHost", "pax_recv_all-no data");
            // The 10 ms sleep paces a caller that polls this method in a loop while the peer has
            // nothing.
            SystemClock.sleep(10);
            return new byte[0];
        }

        // The target is fixed from this status reply, and data the peer gains later is left for
        // another call. Example: 1200 reported bytes arrive as frames of 507, 507 and 186.
        int totalDataLen = peerSendBufferSize;
        int retDataLen = 0;
        int hasRecvedLen = 0;
        ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(totalDataLen, protoBufferSize));

        // A frame that returns zero or a negative code stops the loop early, keeping what has been
        // collected.
        while (hasRecvedLen < totalDataLen) {
            retDataLen = readProtoFrame(protoBuffer, totalDataLen - hasRecvedLen, 200);
            if (retDataLen <= 0) {
                break;
            } else {
                if (retDataLen <= totalDataLen - hasRecvedLen) {
                    received.write(protoBuffer, protoHeaderSize, retDataLen);
                    hasRecvedLen += retDataLen;
                } else {
                    // this situation should not occur
                    received.write(protoBuffer, protoHeaderSize, totalDataLen - hasRecvedLen);
                    hasRecvedLen += (totalDataLen - hasRecvedLen);
                }
            }
        }

        // Partial data takes precedence over an error: a closed connection yields null only if no
        // byte was read.
        if (hasRecvedLen > 0) {
            return received.toByteArray();
        } else {
            if (retDataLen == -101) {
                // connection is closed
                return null;
            } else {
                return new byte[0];
            }
        }
    }


    /**
     * 一帧 帧长度 <= 512 字节
     *
     * @param protoBuffer 这里为整个buffer,同时包含4个字符的头
     * @param expLen      exp len
     * @param timeout     timeout in ms
     * @return read data len
     */
    private int readProtoFrame(byte[] protoBuffer, int expLen, int timeout) {
        // Requests of 508 bytes or more become 507, so the largest frame, header included, is 511
        // bytes, which is not a multiple of a 64- or 512-byte max packet size. Example: 600
        // becomes 507, and 507 stays 507.
        if (expLen >= protoBufferSize - protoHeaderSize) {
            expLen = protoBufferSize - protoHeaderSize - 1;
        }
        int retDataLen = sendProtoCommand(protoBuffer, expLen, timeout);

        if (retDataLen > 0) {
            // A reply whose total length is an exact multiple of the IN max packet size is
            // followed by a zero-length packet, and it is read off here. Otherwise the next reply
            // read would get it, and sendProtoCommand would return 0. Example: 60 payload bytes
            // plus the 4-byte header make 64, so with 64-byte packets the empty packet is read.
            if (((retDataLen + protoHeaderSize) % endpointInMaxSize) == 0) {
                GLCommDebug.w("CommUsbHost", "@@@current packet size=" + (retDataLen + protoHeaderSize));
                processZeroLengthPacket();
            }
        }

        return retDataLen;
    }

    /**
     * @param buffer 这里为整个buffer,同时包含4个字符的头
     * @return <ul>
     * <li>positive int, sent data length</li>
     * <li>0, peer device has no room to receive</li>
     * <li>-1, all 3 attempts failed</li>
     * <li>-101, connection is closed</li>
     * <li>other negative values, peer status query failed</li>
     * </ul>
     */
    private int sendProtoFrame(byte[] buffer, int len, int timeout) {
        // The reply to a data frame is always read as exactly 20 bytes.
        byte[] response = new byte[20];
        int ret;
        int err = 0;

        // peerRecvBufferSize decides the frame. -1 (unknown) or 6 triggers a status query first. A
        // room that is still 6 leaves no payload under the room - 6 rule below, so the frame
        // sleeps 100 ms and returns 0 for paxSend to try again.
        if (peerRecvBufferSize <= 6) {
            if ((peerRecvBufferSize < 0) || (peerRecvBufferSize == 6)) {
                // fetch peer recv buffer
                ret = fetchPeerStatus(timeout);
                // Any status failure, including -101, is returned as it is.
                if (ret != 0) {
                    return ret;
                }
            }
            GLCommDebug.d("CommUsbHost", "before send， peer device recv buffer size = " + peerRecvBufferSize);
            if (peerRecvBufferSize == 6) {
                SystemClock.sleep(100);
                return 0;
            }
        }

        // Example: with a room of 300, a 508-byte chunk is cut to 300 - 6 = 294 bytes.
        if (len > peerRecvBufferSize) {
            len = peerRecvBufferSize - 6;
        }

        // One new sequence per frame. The three attempts below resend with the same number.
        sequence = (byte) ((sequence + 1) & 0xf);

        for (int i = 0; i < 3; i++) {
            // The header is rebuilt on every attempt: byte 0 is the sequence, byte 1 command 0,
            // and bytes 2-3 the little-endian payload length. addChecksum then writes the checksum
            // into the high nibbles of bytes 0 and 1.
            buffer[0] = sequence;
            buffer[1] = 0x00;
            buffer[2] = (byte) (len & 0xff);
            buffer[3] = (byte) ((len >> 8) & 0xff);
            addChecksum(buffer);

            GLCommDebug.d("CommUsbHost", "pax proto-out, send proto cmd (4 bytes head + " + len + " bytes data)");
            ret = bulkTransferOut(buffer, len + protoHeaderSize, timeout);
            if (ret < 0) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return ret;
                } else {
                    if (err == 0) {
                        err = -1;
                    }
                    onTransferError();
                    continue;
                }
            }

            GLCommDebug.d("CommUsbHost", "pax proto-out, recv 20 bytes cmd resp");
            // Any reply length other than 20 counts as a failed attempt, except -101, which ends
            // the frame at once.
            ret = bulkTransferIn(response, 20, timeout);
            if (ret != 20) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut1 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return ret;
                }

                if (err == 0) {
                    err = -2;
                }
                onTransferError();
                continue;
            }

            // The checksum must be verified first, because verifyChecksum clears the checksum
            // nibbles that would otherwise spoil the command-id and sequence comparisons. The
            // reply must carry command id 2 and the echoed sequence. Checksum and id failures
            // retry without calling onTransferError.
            ret = verifyChecksum(response);
            if (ret < 0) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut verify err! seq:" + sequence + "\n");
                if (err == 0) {
                    err = -3;
                }
                continue;
            } else if (response[1] != 0x02) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut id err:" + response[1] + " seq:" + sequence + "\n");
                if (err == 0) {
                    err = -4;
                }
                continue;
            } else if (response[0] != sequence) {
                GLCommDebug.e("CommUsbHost", "cmdBulkOut id err:" + response[1] + "\n");
                if (err == 0) {
                    err = -5;
                }
                onTransferError();
                continue;
            }

            // Bytes 16-19 of a good reply give the peer's new receive room, which sizes the next
            // frame.
            peerRecvBufferSize = Convert.getInstance().intFromByteArray(response, 16, Convert.EEndian.LITTLE_ENDIAN);
            response = null;
            return len;
        }
        response = null;
        return -1;
    }

    /**
     * <ul>
     * <li>-100, device call bulkTransfer inteface error</li>
     * <li>-101, connection is closed</li>
     * <li>positive int, has send data length</li>
     * </ul>
     */
    private synchronized int bulkTransferOut(byte[] buffer, int dataLen, int timeout) {
        // Sends in chunks of at most one max packet, continuing from the count actually sent.
        // Example: 511 bytes with 64-byte packets take seven calls of 64 and one of 63. It is
        // synchronized on this object, like the public methods that call it.
        int hasSendLen = 0;
        int ret;
        GLCommDebug.d("CommUsbHost","bulkTransferOut, to be send data len=" + dataLen + " mEndpointOutMaxSize=" + endpointOutMaxSize);
        while (hasSendLen < dataLen) {

            // send at most one max-size packet per bulkTransfer call
            int toBeSendLen = 0;
            if (dataLen - hasSendLen > endpointOutMaxSize) {
                toBeSendLen = endpointOutMaxSize;
            } else {
                toBeSendLen = dataLen - hasSendLen;
            }

            if (!isConnected) {
                GLCommDebug.e("CommUsbHost", "bulkTransferOut,connection is closed!");
                return -101;
            }

            ret = usbConnection.bulkTransfer(endpointOut, buffer, hasSendLen, toBeSendLen, timeout);
            if (ret < 0) {
                GLCommDebug.e("CommUsbHost", "bulkTransferOut, err:" + ret);
                //if timeout very short, we may fail here
                onTransferError();
                // Any negative result becomes -100, even when earlier chunks were already sent.
                return -100;
            }
            hasSendLen += ret;
        }

        GLCommDebug.d("CommUsbHost", "bulkTransferOut, has send data len=" + hasSendLen);

        return hasSendLen;
    }

    /**
     * Asks the peer for its buffer state by sending a 4-byte header with command 2 and length 0,
     * then checks the 20-byte reply for checksum, echoed sequence and command id 2. On success it
     * stores the values at offsets 12 and 16 and returns 0. -101 returns at once. After three
     * failed attempts it returns the code of the first failure, from -1 to -5.
     */
    private int fetchPeerStatus(int timeout) {
        byte[] status = new byte[65];
        int ret;
        int err = 0;

        sequence = (byte) ((sequence + 1) & 0xf);

        for (int i = 0; i < 3; i++) {
            status[0] = sequence;
            status[1] = 0x02;
            status[2] = 0;
            status[3] = 0;
            addChecksum(status);
            ret = bulkTransferOut(status, protoHeaderSize, timeout);
            if (ret != protoHeaderSize) {
                GLCommDebug.e("CommUsbHost", "get status0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return ret;
                }
                if (err == 0) {
                    err = -1;
                }
                onTransferError();
                continue;
            }

            // The reply is read into the same array, overwriting the request. Its length field
            // must fit the 65-byte array, or verifyChecksum fails.
            ret = bulkTransferIn(status, 20, timeout);
            if (ret != 20) {
                GLCommDebug.e("CommUsbHost", "get status1 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return ret;
                }
                if (err == 0) {
                    err = -2;
                }
                onTransferError();
                continue;
            }

            ret = verifyChecksum(status);
            if (ret != 0) {
                GLCommDebug.e("CommUsbHost", "status verfiy err seq:" + sequence + "\n");
                if (err == 0) {
                    err = -3;
                }
                continue;
            } else if (status[0] != sequence) {
                GLCommDebug.e("CommUsbHost", "status seq err:" + sequence + " " + status[0] + "\n");
                if (err == 0) {
                    err = -4;
                }
                continue;
            } else if (status[1] != 0x02) {
                GLCommDebug.e("CommUsbHost", "status id err:" + status[1] + "\n");
                if (err == 0) {
                    err = -5;
                }
                continue;
            }

            peerSendBufferSize = peerRecvBufferSize = 0;
            peerSendBufferSize = Convert.getInstance().intFromByteArray(status, 12, Convert.EEndian.LITTLE_ENDIAN);
            peerRecvBufferSize = Convert.getInstance().intFromByteArray(status, 16, Convert.EEndian.LITTLE_ENDIAN);
            GLCommDebug.d("CommUsbHost", "peer device send buffer size:" + peerSendBufferSize);
            GLCommDebug.d("CommUsbHost", "peer device recv buffer size:" + peerRecvBufferSize);

            status = null;
            return 0;
        }

        return err;
    }

    // XOR checksum over length and data, stored in the high nibbles of the first two header bytes
    private void addChecksum(byte[] buffer) {
        // The length comes from bytes 2-3, little-endian. The XOR runs over bytes 2 through length
        // + 3, then over the low nibbles of bytes 0 and 1. Its high nibble goes into byte 0's high
        // nibble and its low nibble into byte 1's high nibble. So the buffer must hold length + 4
        // bytes, and byte 1's high nibble must be zero beforehand because it is ORed in. Example:
        // header 01 02 00 00 gives 0x01 ^ 0x02 = 0x03, stored as 01 32 00 00.
        byte checksum = 0;
        int dn = 0;
        // The masks undo Java's sign extension of bytes, so 0xFF in byte 2 counts as 255.
        dn |= (buffer[3] << 8) & 0xff00;
        dn |= buffer[2] & 0x00ff;

        dn = dn + protoHeaderSize;
        for (int i = 2; i < dn; i++) {
            checksum ^= buffer[i];
        }

        checksum = (byte) (checksum ^ (buffer[0] & 0x0f));
        checksum = (byte) (checksum ^ (buffer[1] & 0x0f));

        buffer[0] = (byte) ((buffer[0] & 0x0f) | (checksum & 0xf0));
        buffer[1] |= (checksum << 4) & 0xf0;
    }

    /**
     * error hook, does nothing and always returns 0
     */
    private int onTransferError() {
        return 0;
    }

    /**
     * Recomputes the addChecksum value and compares it with the one reassembled from the high
     * nibbles: byte 0 gives the upper four bits and byte 1 the lower four. Returns -2 when the
     * declared length plus 4 exceeds the buffer and -1 on a mismatch. It returns 0 on a match,
     * after which bytes 0 and 1 hold only the sequence and the command id. Example: 01 32 00 00
     * computes 0x03, reads 0x03 back and becomes 01 02 00 00.
     */
    private int verifyChecksum(byte[] buffer) {
        byte checksum = 0;
        int dn = 0;
        dn |= (buffer[3] << 8) & 0xff00;
        dn |= buffer[2] & 0x00ff;

        dn += protoHeaderSize;
        if (dn > buffer.length) {
            GLCommDebug.e("CommUsbHost", "verify_checksum:dn=" + dn + ",buffer len=" + buffer.length + ",dn > buffer len");
            return -2;
        }

        for (int i = 2; i < dn; i++) {
            checksum ^= buffer[i];
        }

        checksum = (byte) (checksum ^ (buffer[0] & 0x0f));
        checksum = (byte) (checksum ^ (buffer[1] & 0x0f));

        // The right shift sign-extends, so the mask keeps only the four stored bits.
        byte stored_cs = (byte) ((buffer[1] >> 4) & 0x0f);
        stored_cs |= (buffer[0] & 0x0f0);

        if (checksum != stored_cs) {
            return -1;
        }

        buffer[0] &= 0x0F;// clear the checksum nibbles
        buffer[1] &= 0x0F;

        return 0;
    }

    /**
     * 一帧 帧长度 <= 512 字节
     *
     * @param protoBuffer 这里为整个buffer,同时包含4个字符的头
     * @param len         exp len
     * @param timeout     timeout in ms
     * @return
     * <ul>
     * <li>-1 ~ -5: all 3 attempts failed</li>
     * <li>-101, connection is closed</li>
     * <li>positive int(>0), received data len</li>
     * <li>0, no data</li>
     * </ul>
     */
    private int sendProtoCommand(byte[] protoBuffer, int len, int timeout) {
        // Requests up to len bytes from the peer. The 6-byte request holds the sequence, command
        // 1, a body length of 2 in bytes 2-3 and the wanted length, little-endian, in bytes 4-5,
        // and the reply overwrites the same buffer. Returns the payload length, 0 when the peer
        // has none, or -101 at once on a closed connection. After three failed attempts it returns
        // the first failure code.
        int ret;
        int err = 0;

        sequence = (byte) ((sequence + 1) & 0xf);

        for (int i = 0; i < 3; i++) {
            protoBuffer[0] = sequence;

            protoBuffer[1] = 0x01;
            protoBuffer[2] = 0x02;

            protoBuffer[3] = 0x00;
            protoBuffer[4] = (byte) (len & 0xff);
            protoBuffer[5] = (byte) ((len >> 8) & 0xff);

            addChecksum(protoBuffer);

            GLCommDebug.d("CommUsbHost", "pax proto-in, send 6 bytes proto cmd");
            ret = bulkTransferOut(protoBuffer, 6, timeout);
            if (ret != 6) {
                GLCommDebug.e("CommUsbHost", "cmdBulkIn0 err:" + ret + " seq:" + sequence + "\n");
                if (ret == -101) {
                    return ret;
                }

                if (err == 0) {
                    err = -1;
                }
                onTransferError();
                continue;
            }

            GLCommDebug.d("CommUsbHost", "pax proto-in, recv cmd resp(4 bytes head + " + len + " bytes data)");

            // The read expects the header plus len bytes, but never fewer than 20, since a peer
            // with no data may answer with a 20-byte reply. Example: len 10 expects 14, raised to
            // 20, and len 507 expects 511.
            int tempLen = len + protoHeaderSize;
            if (tempLen < 20) {
                GLCommDebug.d("CommUsbHost", "pax proto-in, change exp len=20, dev may resp 20 bytes data when no data");
                tempLen = 20;
            }

            int retLen = bulkTransferIn(protoBuffer, tempLen, timeout);
            if (retLen < 0) {
                GLCommDebug.e("CommUsbHost", ">>>cmdBulkIn1 err:" + retLen + " seq:" + sequence + "\n");
                if (retLen == -101) {
                    return retLen;
                } else {
                    if (err == 0) {
                        err = -2;
                    }
                    onTransferError();
                    continue;
                }
            }

            // bulkTransferIn may return 0 for some POS
            if (retLen == 0) {
                GLCommDebug.d("CommUsbHost", ">>>cmdBulkIn1 return 0  seq:" + sequence + "\n");
                return 0;
            }

            ret = verifyChecksum(protoBuffer);
            if (ret < 0) {
                GLCommDebug.e("CommUsbHost", "cmdBulkIn verify err! seq:" + sequence + "\n");
                if (err == 0) {
                    err = -3;
                }
                continue;
            } else if (protoBuffer[0] != sequence) {
                GLCommDebug.e("CommUsbHost", "cmdBulkIn id err:" + protoBuffer[0] + " seq:" + sequence + "\n");
                if (err == 0) {
                    err = -4;
                }
                onTransferError();
                continue;
            }

            // Command id 2 in the reply means no data. Id 1 carries data with its length in bytes
            // 2-3, and any other id is retried.
            if (protoBuffer[1] == 0x02) {//no data
                GLCommDebug.d("CommUsbHost", "cmdBulkIn:protocol indicate data len = 0,No data");
                return 0;
            } else if (protoBuffer[1] == 0x01) {
                int indicatedLen = 0;
                indicatedLen |= protoBuffer[2] & 0xff;
                indicatedLen |= (protoBuffer[3] << 8) & 0xff00;
                GLCommDebug.d("CommUsbHost", "cmdBulkIn:protocol indicate data len:" + indicatedLen + " real len:" + (retLen - protoHeaderSize));
                // return the actual received data length if it differs from the indicated one
                if (retLen == indicatedLen + protoHeaderSize) {
                    return indicatedLen;
                } else {
                    return retLen - protoHeaderSize;
                }
            } else {
                GLCommDebug.e("CommUsbHost", "cmdBulkIn seq err:" + protoBuffer[1] + "\n");
                if (err == 0) {
                    err = -5;
                }
                onTransferError();
                continue;
            }
        }

        return err;
    }

    /**
     * <ul>
     * <li>-100, device call bulkTransfer inteface error before any data was received</li>
     * <li>-101, connection is closed</li>
     * <li>>= 0, actual received len</li>
     * </ul>
     */
    @SuppressLint("NewApi")
    private synchronized int bulkTransferIn(byte[] buffer, int expLen, int timeout) {

        // Reads in chunks of at most one max packet and stops at the first chunk shorter than
        // requested, which ends a USB bulk transfer. On the first chunk, zero gives 0 and a
        // failure gives -100. On a later chunk, either one returns the bytes already read.
        // Example: expLen 20 with 64-byte packets is a single call for 20 bytes.
        int hasRecvedLen = 0;
        int ret;

        GLCommDebug.d("CommUsbHost","bulkTransferIn, expLen = " + expLen + " mEndpointInMaxSize=" + endpointInMaxSize);
        while (hasRecvedLen < expLen) {
            int toBeRecvLen = 0;

            if ((expLen - hasRecvedLen) >= endpointInMaxSize) {
                toBeRecvLen = endpointInMaxSize;
            } else {
                toBeRecvLen = expLen - hasRecvedLen;
            }

            if (!isConnected) {
                GLCommDebug.e("CommUsbHost", "bulkTransferIn,connection is closed!");
                return -101;
            }

            ret = usbConnection.bulkTransfer(endpointIn, buffer, hasRecvedLen, toBeRecvLen, timeout);
            if (ret <= 0) {
                GLCommDebug.d("CommUsbHost", "bulkTransferIn, ret = " + ret);
                if (hasRecvedLen <= 0) {
                    if (ret == 0) {
                        return 0;

                    } else {
                        return -100;
                    }
                } else {
                    // data already received, return what we have
                    GLCommDebug.w("CommUsbHost", "#bulkTransferIn, hasRecvedLen=" + hasRecvedLen);
                    break;
                }
            } else {

                hasRecvedLen += ret;
                if (ret < toBeRecvLen) {
                    GLCommDebug.w("CommUsbHost","bulkTransferIn, recved data < toBeRecvLen, break");
                    break;
                }
            }
        }

        GLCommDebug.d("CommUsbHost",  "bulkTransferIn, hasRecvedLen=" + hasRecvedLen);
        return hasRecvedLen;
    }

    //</editor-fold>

    //<editor-fold desc="claimDevInterface">
    int permissionResult = -1;

    /**
     * 向usb framework申请usb permission <br/>
     * 获取权限等待
     *
     * @param device
     * @param timeout wait usb permission granted timeout in ms
     * @return 0 if permission granted, otherwise -1
     */
    private int requestPermission(UsbDevice device, int timeout) {
        // Returns 0 at once when permission is already held. Otherwise it registers a receiver for
        // its own action string and asks UsbManager for permission with a broadcast PendingIntent
        // for that action. It then blocks the calling thread on permissionWaiter for up to timeout
        // milliseconds. The receiver sets permissionResult and wakes the waiter.
        GLCommDebug.d("CommUsbHost", ">>>try request permission");

        // Reset on every call so that a result from an earlier request cannot pass for a grant.
        permissionResult = -1;
        permissionWaiter = new PermissionWaiter();
        // Check if we have permissions to access the device
        if (!usbManager.hasPermission(device)) {
            // Permission not yet granted for this application, request it
            GLCommDebug.w("CommUsbHost", "No permission, request permission");

            // The filter, the receiver's check and the PendingIntent in either branch use the same
            // action string. They must stay identical for the reply to arrive.
            IntentFilter usbPerFilter = new IntentFilter("com.android.usbcontroller.USB_PERMISSION");
            BroadcastReceiver mUsbPermissionActionReceiver = new BroadcastReceiver() {
                @SuppressLint("InlinedApi")
                public void onReceive(Context context, Intent intent) {
                    GLCommDebug.d("CommUsbHost", "mUsbPermissionActionReceiver\n");
                    String action = intent.getAction();

                    if ("com.android.usbcontroller.USB_PERMISSION".equals(action)) {
                        synchronized (this) {
                            UsbDevice usbdev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                            // A grant needs both the granted flag and the device extra. A missing
                            // device leaves permissionResult at -1.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {  //允许权限申请
                                if (usbdev != null) {
                                    GLCommDebug.d("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED");
                                    permissionResult = 0;
                                }
                            } else {
                                GLCommDebug.d("CommUsbHost", "USB EXTRA_PERMISSION_GRANTED NULL");
                                permissionResult = -1;
                            }
                        }
                        // Wakes the waiter for a denial as well as for a grant.
                        permissionWaiter.setResultKnown();
                    }
                }
            };

            // From API 33 a receiver of an app's own broadcast must say it is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mUsbPermissionActionReceiver, usbPerFilter);
            }

            // newer Android versions require an explicit mutability flag
            PendingIntent pi;
            // Above API 30 the PendingIntent gets FLAG_MUTABLE, because newer platform versions
            // require a mutability flag and the system adds the device and the grant to the
            // intent. It names this package, as a mutable PendingIntent must from API 34.
            if (Build.VERSION.SDK_INT  > Build.VERSION_CODES.R)
            {
                pi = PendingIntent.getBroadcast(context, 0, new Intent("com.android.usbcontroller.USB_PERMISSION").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);

            } else {
                pi = PendingIntent.getBroadcast(context, 0, new Intent("com.android.usbcontroller.USB_PERMISSION"), 0);
            }
            usbManager.requestPermission(device, pi);
            GLCommDebug.d("CommUsbHost", "wait permission start....");
            permissionWaiter.setResultUnKnown();

            try {
                // An interrupt ends the wait early, with permissionResult as it stands.
                permissionWaiter.waitForResult(timeout);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Unregistered after the wait in every case, so a reply after the timeout is not
            // received and the result stays -1.
            context.unregisterReceiver(mUsbPermissionActionReceiver);
            GLCommDebug.d("CommUsbHost", "request permission end");
        } else {
            permissionResult = 0;
            GLCommDebug.d("CommUsbHost", "Has permission");
        }

        return permissionResult;
    }

    /**
     * A one-shot flag guarded by its own monitor. setResultKnown sets it and wakes waiters, and
     * waitForResult waits for it or for the timeout.
     */
    class PermissionWaiter {
        private boolean resultKnown = false;

        public synchronized void setResultUnKnown() {
            resultKnown = false;
        }

        public synchronized void setResultKnown() {
            resultKnown = true;
            notifyAll();
        }

        /**
         * Wakes at least every 1000 ms to test the deadline, so a timeout can overrun by up to a
         * second. Example: timeout 2500 checks at about 1000, 2000 and 3000 ms and returns near
         * 3000. On timeout it sets the flag too, so the flag alone cannot tell a result from a
         * timeout; callers go by permissionResult.
         */
        public synchronized void waitForResult(int timeout) throws InterruptedException {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout;
            while (!resultKnown) {
                wait(1000);// 单位是ms
                // unblocked
                if (endTime > System.currentTimeMillis()) {
                    continue;
                } else {
                    resultKnown = true;
                    break;
                }
            }
        }
    }

    private ArrayList<UsbInterface> listInterfaces(UsbDevice device) {
        ArrayList<UsbInterface> deviceInterfaces = new ArrayList<UsbInterface>();
        deviceInterfaces.clear();

        // 无论interface里是什么信息或class，都循环列出
        UsbInterface intf;
        int intfCount = device.getInterfaceCount();
        for (int i = 0; i < intfCount; i++) {
            intf = device.getInterface(i);
            deviceInterfaces.add(intf);
        }

        return deviceInterfaces;
    }

    /**
     * 在UsbDevice中查找指定的Interface
     *
     * @param usbDevice         待查找的usb device
     * @param interfaceClass    interface class
     * @param interfaceSubclass interface subclass
     * @param interfaceProtocol interface protocol
     * @param isDaemonMode      true: 取最后一个匹配的interface; false: 取第一个
     * @return 找到的interface对象
     */
    private UsbInterface findInterface(UsbDevice usbDevice, int interfaceClass, int interfaceSubclass, int interfaceProtocol, boolean isDaemonMode) {
        // Returns null when no interface matches exactly. Example: if interfaces 0 and 2 both
        // match, normal mode stops at 0, while daemon mode keeps scanning and returns 2.
        GLCommDebug.d("CommUsbHost", "try find specilInterface");
        GLCommDebug.d("CommUsbHost", "isDaemonMode:" + isDaemonMode);

        UsbInterface intf;
        int intfCount = usbDevice.getInterfaceCount();
        GLCommDebug.d("CommUsbHost", "findInterface-count : " + intfCount);
        UsbInterface neededIntf = null;
        for (int i = 0; i < intfCount; i++) {
            intf = usbDevice.getInterface(i);

            GLCommDebug.d("CommUsbHost", "current interface " + i + ":" + intf);

            if ((intf.getInterfaceClass() == interfaceClass) && (intf.getInterfaceSubclass() == interfaceSubclass)
                    && (intf.getInterfaceProtocol() == interfaceProtocol)) {

                GLCommDebug.d("CommUsbHost", "has found sepcial interface <interfaceClass=" + interfaceClass
                        + " interfaceSubclass=" + interfaceSubclass + " interfaceProtocol=" + interfaceProtocol
                        + " interface id=" + intf.getId());
                neededIntf = intf;
                if (!isDaemonMode) {
                    break;
                }
            }
        }
        if (neededIntf != null) {
            return neededIntf;
        } else {
            GLCommDebug.e("CommUsbHost", "Not found sepcial interface <interfaceClass=" + interfaceClass
                    + " interfaceSubclass=" + interfaceSubclass + " interfaceProtocol=" + interfaceProtocol);
            return null;
        }
    }

    /**
     * On success the new connection and the interface are recorded. On any failure usbConnection
     * stays null, because the old connection was closed above and a new one is closed before
     * returning false.
     */
    private boolean claimDeviceInterface() {
        // all resource cleaned up first
        if (usbConnection != null) {
            if (claimedInterface != null) {
                usbConnection.releaseInterface(claimedInterface);
                claimedInterface = null;
                GLCommDebug.d("CommUsbHost","release intf\n");
            }
            usbConnection.close();
            usbConnection = null;
            GLCommDebug.d("CommUsbHost","close device");
        }

        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection != null) {
            // try a non-forced claim first, then a forced one
            if (connection.claimInterface(deviceInterface, false)) {
                // succeed, record the resource
                GLCommDebug.d("CommUsbHost", "claim interface-false succeeded");
                usbConnection = connection;
                claimedInterface = deviceInterface;
                return true;
            } else {
                GLCommDebug.e("CommUsbHost", "claim interface-false failed, try claim interface-true");
                // Passing true lets the platform detach a kernel driver that holds the interface.
                if (connection.claimInterface(deviceInterface, true)) {
                    // succeed, record the resource
                    GLCommDebug.d("CommUsbHost", "claim interface-true succeeded");
                    usbConnection = connection;
                    claimedInterface = deviceInterface;
                    return true;
                } else {
                    GLCommDebug.e("CommUsbHost", "claim interface-true failed");
                }
                // release all of the resource we get
                connection.close();
                return false;
            }
        } else {
            GLCommDebug.e("CommUsbHost", "open usb device failed");
            return false;
        }
    }

    /**
     * Scans the claimed interface for endpoints of endpointXferType. It takes the first OUT
     * endpoint for endpointOut and the first matching endpoint not taken that way for endpointIn.
     * It succeeds when at least one is found, and only then replaces both fields, so a direction
     * that was not found is stored as null.
     */
    private boolean findEndpoints() {
        GLCommDebug.d("CommUsbHost", "try findEndpoints");

        // 查找InEp,OutEp
        UsbEndpoint epOut = null;
        UsbEndpoint epIn = null;

        UsbEndpoint ep;
        GLCommDebug.d("CommUsbHost", "endpoint count = " + claimedInterface.getEndpointCount());
        for (int i = 0; i < claimedInterface.getEndpointCount(); i++) {
            ep = claimedInterface.getEndpoint(i);
            // The loop stops early only once both endpoints are set and index 2 has been reached.
            if ((epOut != null) && (epIn != null) && (i >= 2)) {
                break;
            }
            GLCommDebug.d("CommUsbHost", "############" + i + "###########");
            GLCommDebug.d("CommUsbHost", "" + ep);
            if (ep.getType() != endpointXferType) {
                continue;
            }

            if ((epOut == null) && (ep.getDirection() == UsbConstants.USB_DIR_OUT)) {
                GLCommDebug.d("CommUsbHost", "find Out endpoints success : " + ep.getAddress());
                epOut = ep;
                endpointOutMaxSize = epOut.getMaxPacketSize();
                GLCommDebug.d("CommUsbHost", "Out endpoint MaxPacketSize = " + endpointOutMaxSize);
            } else if (epIn == null) {
                GLCommDebug.d("CommUsbHost", "find In endpoints success : " + ep.getAddress());
                epIn = ep;
                endpointInMaxSize = epIn.getMaxPacketSize();
                GLCommDebug.d("CommUsbHost", "In endpoint MaxPacketSize = " + endpointInMaxSize);
            }
        }

        // fail only if neither endpoint was found
        if ((epOut == null) && (epIn == null)) {
            GLCommDebug.e("CommUsbHost", "epOut & epIn Not found");
            return false;
        } else if (((epOut != null) && (endpointOutMaxSize == -1))
                || ((epIn != null) && (endpointInMaxSize == -1))) {
            GLCommDebug.e("CommUsbHost", "epOut or epIn max size Not found");
            return false;
        }

        endpointOut = epOut;
        endpointIn = epIn;

        return true;
    }

    private void processZeroLengthPacket() {
        // a transfer whose length is a multiple of the max packet size is terminated by a zero-length packet, read it here
        GLCommDebug.w("CommUsbHost", "@@@processZeroLenPack-need recv the zero-length packet");

        byte[] temBuffer = new byte[0];
        // Uses a 5 ms timeout and only logs the result, so a missing zero-length packet costs at
        // most that wait.
        int ret = usbConnection.bulkTransfer(endpointIn, temBuffer, 0, 5);
        GLCommDebug.w("CommUsbHost", "@@@processZeroLenPack-ret=" + ret);
    }
    //</editor-fold>

    //<editor-fold desc="UsbDeviceInfo">
    private class UsbDeviceInfo implements IUsbDeviceInfo {
        // 指一个物理usb device
        private UsbDevice device;

        // 描述上面device所包含的interface集合
        private ArrayList<UsbInterface> deviceInterfaces;

        // 标记device是否为pax设备
        private boolean paxDevice;

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        public void setDevice(UsbDevice device) {
            this.device = device;
        }

        @Override
        public ArrayList<UsbInterface> getDeviceInterfaces() {
            // Returns the list built by listInterfaces itself, so changes made by the caller show
            // through this object.
            return deviceInterfaces;
        }

        public void setDeviceInterfaces(ArrayList<UsbInterface> deviceInterfaces) {
            this.deviceInterfaces = deviceInterfaces;
        }

        public void setIsPaxDevice(boolean isPaxDevice) {
            this.paxDevice = isPaxDevice;
        }

        @Override
        public boolean isPaxDevice() {
            return paxDevice;
        }
    }
    //</editor-fold>

    //<editor-fold desc="private enum">
    private enum UsbDeviceType {
        /**
         * classifyDevice yields the UNREG values from the two legacy vendor IDs and the REG values
         * from the product-ID high nibble under vendor 0x2FB8. getDeviceCategory maps both
         * PAYDROID values to CDC.
         */
        USB_OTHER_VENDOR, USB_PAX_TRADITIONAL_UNREG, USB_PAX_PAYDROID_UNREG, USB_PAX_TRADITIONAL_REG, USB_PAX_PAYDROID_REG
    }

    private enum UsbDeviceCategory {
        /**
         * Only POSVCOM selects the framed protocol in setUsbDevice. CDC selects raw bulk
         * transfers.
         */
        POSVCOM, CDC
    }
    //</editor-fold>
}
