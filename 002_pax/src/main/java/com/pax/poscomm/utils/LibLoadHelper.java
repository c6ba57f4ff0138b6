/*
 * Checks whether optional libraries are on the classpath and caches each answer in a static
 * Boolean, where null means not yet checked. After the first call, the cached result is returned
 * without loading again.
 */
package com.pax.poscomm.utils;

public class LibLoadHelper {

    public static Boolean gsonAvailable;
    public static Boolean okHttpAvailable;
    public static Boolean jSerialCommAvailable;

    public static boolean loadGsonLib() {
        if (gsonAvailable == null) gsonAvailable = isClassAvailable("com.google.gson.Gson");
        return gsonAvailable;
    }

    public static boolean loadOkHttpLib() {
        if (okHttpAvailable == null)
            okHttpAvailable = isClassAvailable("okhttp3.OkHttp") && isClassAvailable("okio.ByteString");
        return okHttpAvailable;
    }

    public static boolean loadJSerialComm() {
        if (jSerialCommAvailable == null)
            jSerialCommAvailable = isClassAvailable("com.fazecast.jSerialComm.SerialPort");
        return jSerialCommAvailable;
    }

    public static boolean isClassAvailable(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Falls back to this class's own loader when the thread has no context loader; loadClass
        // does not run static initialisers.
        if (loader == null) loader = LibLoadHelper.class.getClassLoader();

        try {
            return loader.loadClass(className) != null;
        } catch (ClassNotFoundException e) {
            CommLog.v("Load lib error : " + className);
            return false;
        }
    }
}
