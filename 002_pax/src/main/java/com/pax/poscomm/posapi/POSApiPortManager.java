/*
 * Drives a port manager class that is reached only through reflection. The constructor gets a
 * ClassLoader, loads com.pax.api.PortManager, takes its singleton and caches one Method per
 * operation, all bound to the single channel given at construction. Each public method invokes one
 * cached handle. A failure thrown by the target carries an int exceptionCode, which
 * getExceptionCode maps to the ERROR_ constants, with -99 for raw codes it does not know. No
 * method throws; errors come back as codes, empty arrays or 0, or are only logged.
 */
package com.pax.poscomm.posapi;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.Keep;

import com.pax.poscomm.posapi.internal.MapBuilder;
import com.pax.poscomm.posapi.peripheries.NeptuneBase;
import com.pax.poscomm.utils.ClassUtils;
import com.pax.poscomm.utils.CommLog;

import java.lang.reflect.Method;
import java.util.Map;

@Keep
public class POSApiPortManager {
    public static final byte COM1_CHANNEL = 0;
    public static final byte COM2_CHANNEL = 1;
    public static final byte PINPAD_CHANNEL = 3;
    public static final byte Q20_CHANNEL = 19;
    public static final byte USBDEV_CHANNEL = 11;
    public static final int ERROR_CHANNEL_IS_OCCUPIED = -116;
    public static final int ERROR_CHANNEL_ISNOT_OPEN = -103;
    public static final int ERROR_DEVICE_NOT_FIND = -216;
    public static final int ERROR_INVALID_CHANNEL_NUMBER = -202;
    public static final int ERROR_NO_AVAILABLE_PORTS = -205;
    public static final int ERROR_TIMEOUT_RECEIVING_DATA = -101;
    /**
     * Maps the raw exceptionCode from the target's exception to this class's public codes. For
     * example, raw 3 becomes -103 (ERROR_CHANNEL_ISNOT_OPEN).
     */
    private static final Map<Integer, Integer> EXCEPTION_CODE_MAP = MapBuilder.<Integer, Integer>create()
            .put(-16, ERROR_CHANNEL_IS_OCCUPIED)
            .put(3, ERROR_CHANNEL_ISNOT_OPEN)
            .put(16, ERROR_DEVICE_NOT_FIND)
            .put(2, ERROR_INVALID_CHANNEL_NUMBER)
            .put(5, ERROR_NO_AVAILABLE_PORTS)
            .put(-255, ERROR_TIMEOUT_RECEIVING_DATA)
            .build();
    /**
     * Gives message text for each mapped code, including -99, which getExceptionCode returns for
     * any raw value missing from EXCEPTION_CODE_MAP.
     */
    public static final Map<Integer, String> EXCEPTION_CODE_MSG_MAP = MapBuilder.<Integer, String>create()
          .put(ERROR_CHANNEL_IS_OCCUPIED, "CHANNEL IS OCCUPIED")
          .put(ERROR_CHANNEL_ISNOT_OPEN, "CHANNEL IS NOT OPEN")
          .put(ERROR_DEVICE_NOT_FIND, "DEVICE NOT FIND")
          .put(ERROR_INVALID_CHANNEL_NUMBER, "INVALID CHANNEL NUMBER")
          .put(ERROR_NO_AVAILABLE_PORTS, "NO AVAILABLE PORTS")
          .put(ERROR_TIMEOUT_RECEIVING_DATA, "TIMEOUT RECEIVING DATA")
          .put(-99, "UNKNOWN ERROR")
          .build();
    private Method portAvailableDataLenMethod;
    private Method portCloseMethod;
    private Method portOpenMethod;
    private Object portManagerInstance;
    private byte portChannel;
    private Method portRecvsMethod;
    private Method portResetMethod;
    private Method portSendsMethod;

    public POSApiPortManager(Context context, byte portChannel) {
        this.portChannel = portChannel;
        // If any lookup here fails, the exception is only logged, and portManagerInstance and the
        // Method fields not yet set stay null. Each public method then catches the resulting
        // NullPointerException like any other failure.
        try {
            Class<?> nepClass = ClassUtils.getClass("com.pax.poslink.peripheries.NeptuneBase");
            ClassLoader classLoader;
            // When that class is on the classpath, its static loadDex(Context) is called
            // reflectively and supplies the loader. Otherwise the local NeptuneBase.loadDex is
            // used.
            if (nepClass != null) {
                CommLog.v("Try load poslink PosApi");
                classLoader = (ClassLoader) nepClass.getMethod("loadDex", Context.class).invoke(null, context);
            } else {
                classLoader = NeptuneBase.loadDex(context);
            }
            Class<?> portManagerClass = classLoader.loadClass("com.pax.api.PortManager");
            portManagerInstance = portManagerClass.getMethod("getInstance").invoke(null);
            portOpenMethod = portManagerClass.getMethod("portOpen", Byte.TYPE, String.class);
            portCloseMethod = portManagerClass.getMethod("portClose", Byte.TYPE);
            portRecvsMethod = portManagerClass.getMethod("portRecvs", Byte.TYPE, Integer.TYPE, Integer.TYPE);
            portSendsMethod = portManagerClass.getMethod("portSends", Byte.TYPE, byte[].class);
            portResetMethod = portManagerClass.getMethod("portReset", Byte.TYPE);
            portAvailableDataLenMethod = portManagerClass.getMethod("portAvailableDataLen", Byte.TYPE);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }
    }

    /**
     * Reads the public int field exceptionCode from the exception by reflection, and throws if the
     * cause is null or has no such field. For example, raw -255 gives -101, while raw 7 is logged
     * and gives -99.
     */
    private static int getExceptionCode(Throwable cause) throws NoSuchFieldException, IllegalAccessException {
        int exceptionCode = cause.getClass().getField("exceptionCode").getInt(cause);
        if (!EXCEPTION_CODE_MAP.containsKey(exceptionCode)) {
            CommLog.e("PortManager Error=" + exceptionCode);
            return -99;
        }
        return EXCEPTION_CODE_MAP.get(exceptionCode);
    }

    public int portOpen(String portAttr) {
        try {
            portOpenMethod.invoke(portManagerInstance, portChannel, portAttr);
            return 0;
        } catch (Exception e) {
            try {
                // Method.invoke wraps anything the target throws in InvocationTargetException,
                // which is why the code is read from getCause() rather than from e.
                return getExceptionCode(e.getCause());
            } catch (Exception ex) {
                CommLog.exceptionLog(e);
                // -1 means the failure carried no readable exceptionCode, such as a reflection
                // error raised before the target ran.
                return -1;
            }
        }
    }

    public void portClose() {
        try {
            portCloseMethod.invoke(portManagerInstance, portChannel);
        } catch (Exception e) {
            try {
                // An invalid-channel error on close is ignored without logging. Any other error,
                // or one without a readable code, is logged.
                if (getExceptionCode(e.getCause()) == ERROR_INVALID_CHANNEL_NUMBER) {
                    return;
                }
            } catch (Exception ex) {
                // unknown cause, log it below
            }
            CommLog.exceptionLog(e);
        }
    }

    public void portSend(byte[] sendData) {
        try {
            portSendsMethod.invoke(portManagerInstance, portChannel, sendData);
            // Each send is followed by a 30 ms pause. Send errors are only logged and never
            // reported to the caller.
            SystemClock.sleep(30L);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }
    }

    /**
     * Returns the received bytes, or an empty array on any failure. Timeouts and unmapped codes
     * (-99) return empty without logging.
     */
    public byte[] portRecvs(int expLen, int timeOut) {
        try {
            try {
                return (byte[]) portRecvsMethod.invoke(portManagerInstance, portChannel, expLen, timeOut);
            } catch (Exception ex) {
                try {
                    int exceptionCode = getExceptionCode(ex.getCause());
                    if (exceptionCode == ERROR_TIMEOUT_RECEIVING_DATA || exceptionCode == -99) {
                        return new byte[0];
                    }
                } catch (Exception e) {
                    // unknown cause, log it below
                }
                CommLog.exceptionLog(ex);
                return new byte[0];
            }
        } finally {
            // The pause runs after every receive, whether it succeeded or failed, so each call
            // takes at least 30 ms.
            SystemClock.sleep(30L);
        }
    }

    public int portReset() {
        try {
            portResetMethod.invoke(portManagerInstance, portChannel);
            return 0;
        } catch (Exception e) {
            try {
                int exceptionCode = getExceptionCode(e.getCause());
                // A not-open channel is an expected reset result and is returned without logging.
                // Other mapped codes are logged and returned.
                if (exceptionCode != ERROR_CHANNEL_ISNOT_OPEN) {
                    CommLog.exceptionLog(e);
                }
                return exceptionCode;
            } catch (Exception ex) {
                // When the failure has no readable exceptionCode, reset returns 0, the same value
                // as success.
                return 0;
            }
        }
    }

    public int portAvailableDataLen() {
        try {
            // Unboxes the returned Integer. Any failure, including a missing handle, is logged and
            // reported as 0 bytes available.
            return (int) portAvailableDataLenMethod.invoke(portManagerInstance, portChannel);
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            return 0;
        }
    }
}
