package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.IBtScanner;
import com.pax.gl.commhelper.IBtServer;
import com.pax.gl.commhelper.ICommBt;
import com.pax.gl.commhelper.ICommSerialPort;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ICommTcpClient;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.IHttpClient;
import com.pax.gl.commhelper.IHttpURLConnection;
import com.pax.gl.commhelper.IHttpsClient;
import com.pax.gl.commhelper.IHttpsURLConnection;
import com.pax.gl.commhelper.IServer;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.ITcpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Communication factory class
 */
public class PaxGLComm {

    /**
     * Process-wide single instance; the Context given on the first getInstance call is kept for
     * every later factory call.
     */
    private static PaxGLComm instance;
    private Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    /**
     * Get the communication manager instance
     *
     * @param context your context
     * @return PaxGLComm instance
     */
    public static synchronized PaxGLComm getInstance(Context context) {
        // Later calls with a different Context still get the first instance, and their Context is
        // ignored.
        if (instance == null) {
            instance = new PaxGLComm(context);
        }

        return instance;
    }


    /**
     * Get classic bluetooth scanner
     * @return scanner
     */
    public IBtScanner getBtScanner() {
        // The scanner is a shared singleton, so each call rebinds it to this manager's Context
        // before returning it.
        ClassicBtScanner blueToothScannerImpl = ClassicBtScanner.getInstance();
        blueToothScannerImpl.setContext(context);
        return blueToothScannerImpl;
    }

    /**
     * Get bluetooth le scanner
     * @return scanner
     */
    public IBtScanner getBleScanner() {
        // Same pattern as the classic scanner: one shared BLE scanner, rebound to this Context on
        // every call.
        BleScanner bleScanner = BleScanner.getInstance();
        bleScanner.setContext(context);
        return bleScanner;
    }


    /**
     * Create classic bluetooth comm instance as client mode
     * @param peer mac address of peer bluetooth device
     * @return bluetooth instance
     */
    public ICommBt createBt(String peer) {
        return new BaseComm2(context, peer);
    }

    /**
     * Create bluetooth comm instance as client mode
     * @param secure true for a secure connection
     * @param peer mac address of peer bluetooth device
     * @return bluetooth instance
     */
    public ICommBt createBt(boolean secure, String peer) {
        return new BaseComm2(context, peer, secure);
    }

    /**
     * Create bluetooth comm instance as client mode
     * @param peer mac address of peer bluetooth device
     * @param useBleMode true use low energy, false use classic bluetooth
     * @return bluetooth instance
     */
    @Deprecated
    public ICommBt createBt(String peer, boolean useBleMode) {
        // BLE is used only when it is both requested and supported by the device; otherwise this
        // silently falls back to a classic client.
        if (useBleMode && BluetoothLeClient.checkBleSupported(context)) {
            return new BluetoothLeClient(context, peer);
        }
        return createBt(peer);
    }

    /**
     * Create bluetooth comm instance as client mode (Bluetooth low energy version)
     * @param peer mac address of peer bluetooth device
     * @return ble instance
     */
    public ICommBt createBle(String peer) {
        return new BluetoothLeClient(context, peer);
    }

    /**
     * Create bluetooth comm instance as client mode (Bluetooth low energy version)
     * @param bleClientListener listener
     * @param address mac address of peer bluetooth device
     * @return ble instance
     */
    public ICommBt createBle(String address, ICommBt.IBleClientListener bleClientListener) {
        return new BluetoothLeClient(context, address, bleClientListener);
    }


    /**
     * Create Ssl keystore instance
     * @return ks
     */
    public ISslKeyStore createSslKeyStore() {
        return new SslKeyStore(context);
    }

    /**
     * Create ssl comm instance
     * @param serverIp server ip
     * @param serverPort server port
     * @param keyStore keystore source
     * @return ssl instance
     */
    public ICommSslClient createSslClient(String serverIp, int serverPort, ISslKeyStore keyStore) {
        return new SslClient(context, serverIp, serverPort, keyStore);
    }

    /**
     * Create TCP comm instance
     * @param serverIp server ip
     * @param serverPort server port
     * @return tcp instance
     */
    public ICommTcpClient createTcpClient(String serverIp, int serverPort) {
        return new TcpClient(context, serverIp, serverPort);
    }


    /**
     * Create http client instance
     * @return http client
     */
    public IHttpClient createHttpClient() {
        return new HttpClient(context);
    }

    /**
     * Create https client instance
     * @param keystore keystore source
     * @return https client
     */
    public IHttpsClient createHttpsClient(ISslKeyStore keystore) {
        return new HttpsClient(context, keystore);
    }

    /**
     * Create HTTP client instance, based on HttpUrlConnection
     * @return HttpUrlConnection client
     */
    public IHttpURLConnection createHttpURLClient() {
        return new HttpUrlConnection(context);
    }

    /**
     * Create HTTPS client instance, based on HttpsUrlConnection
     * @param keystore keystore source
     * @return HttpsUrlConnection client
     */
    public IHttpsURLConnection createHttpsURLClient(ISslKeyStore keystore) {
        return new HttpsUrlConnection(context, keystore);
    }


    /**
     * Create tcp server instance
     * @param port server port
     * @param maxTasks max task number
     * @param impl implementation of task
     * @return server
     */
    @Deprecated
    public ITcpServer createTcpServer(int port, int maxTasks, ITcpServer.IListener impl) {
        return new TcpServerImpl(context, port, maxTasks, impl);
    }

    /**
     * Create tcp server instance
     * @param port server port
     * @param maxTasks max task number
     * @param impl implementation of task
     * @return tcp server instance
     */
    public IServer createTcpServer(int port, int maxTasks, IServer.ITcpServerListener impl) {
        return new TcpServer(context, port, maxTasks, impl);
    }

    /**
     * Create bt server instance
     * @param maxTasks max task number
     * @param impl implementation of task
     * @return server
     */
    @Deprecated
    public IBtServer createBtServer(int maxTasks, IBtServer.IListener impl) {
        return new LegacyBtServer(context, maxTasks, impl);
    }

    /**
     * Get classic bluetooth server instance
     * @param maxTasks max task number
     * @param impl implementation of task
     * @return server
     */
    public IServer getBtServer(int maxTasks, IServer.IBtServerListener impl) {
        // Returns a shared server from BtServer.getInstance, so maxTasks and impl may not take
        // effect if an instance already exists.
        return BtServer.getInstance(context, maxTasks, impl);
    }

    /**
     * Get classic bluetooth server instance
     * @param maxTasks max task number
     * @param impl implementation of task
     * @param isSecure true for secure connections
     * @return server
     */
    public IServer getBtServer(int maxTasks, IServer.IBtServerListener impl, boolean isSecure) {
        return BtServer.getInstance(context, maxTasks, impl, isSecure);
    }

    /**
     * Get ble server
     * @param maxTasks max task number
     * @param impl implementation of task
     * @return server
     */
    public IServer getBleServer(int maxTasks, IServer.IBleServerListener impl) {
        // Shared instance, as with getBtServer; the arguments are passed to BleServer.getInstance
        // on every call.
        return BleServer.getInstance(context, maxTasks, impl);
    }

    /**
     * create usb host comm instance
     * @return usb host comm instance
     */
    public ICommUsbHost createUsbHost() {
        return new CommUsbHost(context);
    }

    /**
     * Create com serial port instance
     * @param device com node name
     * @param setting serial port settings
     * @return com serial port instance
     */
    public ICommSerialPort createSerialPort(String device, String setting) {
        return new CommSerialPort(device, setting);
    }

    /**
     * Returns null for anything that is not a dotted IPv4 literal, so callers must validate first
     * or handle null.
     */
    private static byte[] ipv4String2ByteArray(String ipv4) {
        if (!Ipv4Validator.getInstance().isIpv4(ipv4)) {
            return null;
        }
        // After validation there are exactly four parts, so the four-byte array is always filled
        // completely.
        byte[] ret = new byte[4];
        String[] parts = ipv4.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            // Octets above 127 wrap to negative bytes, which is the expected two's-complement form
            // for getByAddress; for example, 192 becomes -64.
            ret[i] = (byte) Integer.parseInt(parts[i]);
        }
        return ret;
    }

    static SocketAddress createSocketAddress(String ip, int port) throws UnknownHostException {
        InetAddress netAddr = null;
        // IPv4 literals are converted directly with no name lookup; anything else, such as a host
        // name or an IPv6 literal, goes through getByName, which may do a DNS query and throw
        // UnknownHostException.
        if (Ipv4Validator.getInstance().isIpv4(ip)) {
            // The original string is kept as the host name, so the address reports the literal
            // without a reverse lookup.
            netAddr = InetAddress.getByAddress(ip, ipv4String2ByteArray(ip));
        } else {
            netAddr = InetAddress.getByName(ip);
        }

        return new InetSocketAddress(netAddr, port);
    }
}
