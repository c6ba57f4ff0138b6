/*
 * Finds and caches one ClassLoader that can reach the device API classes. First it tries two
 * optional library classes on the thread's context class loader, and if either returns an object
 * from getDal, that object's loader is used. Next it checks whether the context loader can already
 * load com.pax.dal.impl.DALProxy. Only if both fail does it write DEX_NAME from string fields of
 * POSLinkCore and open that file with a DexClassLoader. The static cache is filled once and then
 * shared by every caller.
 */
package com.pax.poscomm.posapi.peripheries;

import android.content.Context;
import android.support.annotation.Keep;

import com.pax.poscomm.utils.CommLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Keep
public class NeptuneBase {
    public static final String DEX_NAME = "POSLinkCore.dex";
    public static final String DEX_PATH_NAME = "Pax";
    public static final String DCL_SO_NAME = "libDCL.so";
    public static final String GL_BAR_SO_NAME = "libIGLBarDecoder.so";
    private static ClassLoader posApiClassLoader;

    /**
     * A null result from getClassLoader is not cached, so the next call tries the whole lookup
     * again.
     */
    public static synchronized ClassLoader loadDex(Context context) throws Exception {
        if (posApiClassLoader == null) {
            posApiClassLoader = getClassLoader(context);
        }
        return posApiClassLoader;
    }

    private static synchronized ClassLoader getClassLoader(Context context) {
        // Every later lookup uses the application context, whatever context the caller passed.
        context = context.getApplicationContext();

        Object dalObject = getDalObjectFromNeptuneLib(context);
        if (dalObject != null) {
            // Getting a DAL object means that object's own loader can already reach the API
            // classes, so no dex is written.
            return dalObject.getClass().getClassLoader();
        }

        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            CommLog.v("Start init peripheries");
            String dalProxyClassName = "com.pax.dal.impl.DALProxy";
            try {
                // This succeeds only when the API is already on the context class path, in which
                // case that loader is returned as is.
                classLoader.loadClass(dalProxyClassName);
            } catch (ClassNotFoundException e) {
                // Any exception while writing or loading the dex is logged by the outer catch and
                // yields null.
                return createNeptuneDexClassLoader(context);
            }
            return classLoader;
        } catch (Exception e) {
            CommLog.exceptionLog(e);
            return null;
        }
    }

    private static Object createDalObjectFromDalProxy(Context context,
                                                      ClassLoader classLoader,
                                                      String dalProxyClassName)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        Class<?> DALProxyClass = classLoader.loadClass(dalProxyClassName);
        Constructor<?> DALProxyConstructor = DALProxyClass.getConstructor(Context.class);
        Object dalProxyObject = DALProxyConstructor.newInstance(context);
        Method getDalMethod = dalProxyObject.getClass().getMethod("getDal");
        return getDalMethod.invoke(dalProxyObject);
    }

    private static Object getDalObjectFromNeptuneLib(Context context) {
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        // The Diamond user class is tried before the Lite one, and both are loaded through the
        // same context loader.
        Object dalObject = getDalObjFromNeptuneDiamond(context, currentClassLoader);
        if (dalObject != null) {
            return dalObject;
        }
        return getDalObjFromNeptuneLite(context, currentClassLoader);
    }

    private static Object getDalObjFromNeptuneDiamond(Context context, ClassLoader classLoader) {
        try {
            Class<?> neptuneDiamondUserClass = classLoader.loadClass("com.pax.neptune.diamond.api.NeptuneDiamondUser");
            Method getInstanceNeptuneDiamondUserMethod = neptuneDiamondUserClass.getMethod("getInstance");
            Object neptuneDiamondUserObj = getInstanceNeptuneDiamondUserMethod.invoke(null);

            Method getDalNeptuneDiamondUserMethod = neptuneDiamondUserClass.getMethod("getDal", Context.class);
            CommLog.v("Load NeptuneDiamond success");
            return getDalNeptuneDiamondUserMethod.invoke(neptuneDiamondUserObj, context);
        } catch (Exception e) {
            return null;
        }
    }

    private static Object getDalObjFromNeptuneLite(Context context, ClassLoader classLoader) {
        try {
            Class<?> neptuneLiteUserClass = classLoader.loadClass("com.pax.neptunelite.api.NeptuneLiteUser");
            Method getInstanceNeptuneLiteUserMethod = neptuneLiteUserClass.getMethod("getInstance");
            Object neptuneLiteUserObj = getInstanceNeptuneLiteUserMethod.invoke(null);

            Method getDalNeptuneLiteUserMethod = neptuneLiteUserClass.getMethod("getDal", Context.class);
            CommLog.v("Load NeptuneLite success");
            return getDalNeptuneLiteUserMethod.invoke(neptuneLiteUserObj, context);
        } catch (Exception e) {
            return null;
        }
    }

    private static ClassLoader createNeptuneDexClassLoader(Context context) throws IOException {
        // checkFilesExist needs all three files to be present, while this step writes only
        // DEX_NAME.
        if (!checkFilesExist(context)) {
            CommLog.v("Unzipping Peripheries Resource Files");
            writeNepcoreFile(getUnZipPath(context), DEX_NAME);
        }
        CommLog.v("Loading Peripheries DEX Files");
        File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);
        String dexPath = getUnZipPath(context) + DEX_NAME;
        String libSoPath = context.getApplicationInfo().nativeLibraryDir;
        // Native libraries resolve from the app's native library directory. The app's own loader
        // is the parent, so under parent-first delegation classes already in the app take
        // precedence.
        DexClassLoader dexClassLoader = new DexClassLoader(dexPath, dexOutputDir.getAbsolutePath(), libSoPath, context.getClassLoader());
        File file = new File(getUnZipPath(context) + DEX_NAME);
        // The dex is deleted once the loader has been built, so the next time a loader has to be
        // created, checkFilesExist is false and the file is written again.
        if (file.exists()) {
            file.delete();
        }
        return dexClassLoader;
    }

    private static boolean checkFilesExist(Context context) {
        String rootPath = getUnZipPath(context);
        return new File(rootPath + DEX_NAME).exists()
                && new File(rootPath + DCL_SO_NAME).exists()
                && new File(rootPath + GL_BAR_SO_NAME).exists();
    }

    private static String getUnZipPath(Context context) {
        // The two parts are joined with no separator, so a files dir ending in files gives a path
        // ending in filesPax/.
        return context.getFilesDir().getAbsolutePath() + DEX_PATH_NAME + File.separator;
    }

    private static void unzipToPath(String unzipPath, InputStream inputStream) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            String unZipName = zipEntry.getName();
            if (zipEntry.isDirectory()) {
                unZipName = unZipName.substring(0, unZipName.length() - 1);
                new File(unzipPath + unZipName).mkdirs();
            } else {
                File file = new File(unzipPath + unZipName);
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    int count;
                    byte[] bytes = new byte[4096];
                    while ((count = zipInputStream.read(bytes)) != -1) {
                        outputStream.write(bytes, 0, count);
                        outputStream.flush();
                    }
                }
            }
        }
        zipInputStream.close();
    }

    /**
     * Rebuilds the dex by appending fields poslinkCore0 up to poslinkCore(count-1) of POSLinkCore
     * in index order, each converted from hex text with strToBcd. A missing field is skipped. An
     * existing file is deleted first, and the FileOutputStream then recreates it.
     */
    private static synchronized void writeNepcoreFile(String unzipPath, String outputName) throws IOException {
        FileOutputStream outputStream = null;
        try {
            File file = new File(unzipPath + outputName);
            if (file.exists()) {
                file.delete();
            } else {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            outputStream = new FileOutputStream(file);

            POSLinkCore core = new POSLinkCore();
            for (int i = 0; i < core.count; i++) {
                String d = getNepcoreFieldValue(core, "poslinkCore" + i);
                if (d != null) {
                    byte[] bytes = strToBcd(d);
                    outputStream.write(bytes, 0, bytes.length);
                }
            }
            outputStream.flush();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Matches a declared field by exact name and reads it with setAccessible, so private fields
     * work. Returns null when no field matches or the read fails, and a non-String value raises
     * ClassCastException.
     */
    private static String getNepcoreFieldValue(POSLinkCore core, String nepcoreFieldName) {
        Field[] fields = core.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (nepcoreFieldName.equals(field.getName())) {
                field.setAccessible(true);
                try {
                    return (String) field.get(core);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Packs two hex characters into each byte, high nibble first, and an odd-length string gets a
     * trailing '0'. For example, "1A" gives (1<<4)+10 = 0x1A, and "abc" becomes "abc0", giving
     * 0xAB and 0xC0.
     */
    public static byte[] strToBcd(String s) {
        if (s.length() % 2 != 0) {
            s += '0';
        }
        // Since the length is even after padding, the only case the ternary changes is the empty
        // string, which yields a zero-length array.
        byte[] bcd = new byte[s.length() >= 2 ? s.length() / 2 : s.length()];
        // The index arithmetic assumes one byte per character, which holds for ASCII hex digits.
        byte[] chars = s.getBytes();
        for (int i = 0; i < s.length() / 2; ++i) {
            int index = i * 2;
            int highByte = (chars[index] >= 97 && chars[index] <= 122) ? chars[index] - 97 + 10 : (chars[index] >= 65 && chars[index] <= 90) ? chars[index] - 65 + 10 : chars[index] - 48;
            int lowByte = (chars[index + 1] >= 97 && chars[index + 1] <= 122) ? chars[index + 1] - 97 + 10 : (chars[index + 1] >= 65 && chars[index + 1] <= 90) ? chars[index + 1] - 65 + 10 : chars[index + 1] - 48;
            bcd[i] = (byte) ((highByte << 4) + lowByte);
        }
        return bcd;
    }
}
