/*
 * Loads classes by name through reflection and creates instances either through a declared
 * constructor or through a public static getInstance method. Failures are swallowed: a failed
 * lookup returns null silently, and construction or invocation failures are logged through CommLog
 * and also return null. Callers therefore test for null instead of catching.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

@Keep
public class ClassUtils {

    private static final String TAG = "ClassUtils";

    private static String getClassHash(Class cls) {
        return cls.getSimpleName() + "@" + Integer.toHexString(cls.hashCode());
    }

    /**
     * Class.forName also runs the class's static initialisers; only Exception subclasses are
     * caught, so an Error raised while loading still propagates.
     */
    public static <T> Class<T> getClass(String className) {
        Class<T> cls = null;
        try {
            cls = (Class<T>) Class.forName(className);
        } catch (Exception e) {
            // class not available, null is returned
        }
        return cls;
    }

    public static <T> T getClassInstance(String className) {
        Class<T> cls = getClass(className);
        return getClassInstance(cls);
    }

    public static <T> T getClassInstance(String className, Class[] clsParam, Object... methodParam) {
        Class<T> cls = getClass(className);
        if (cls != null) {
            try {
                // The constructor must match clsParam exactly in order and type; setAccessible
                // lets a private or package-private constructor be used.
                Constructor<T> constructor = cls.getDeclaredConstructor(clsParam);
                constructor.setAccessible(true);
                return constructor.newInstance(methodParam);
            } catch (Exception e) {
                CommLog.exceptionLog(e);
                return null;
            }
        }
        return null;
    }

    public static <T> T getClassSingleton(String className) {
        Class<T> cls = getClass(className);
        return getClassSingleton(cls);
    }

    public static <T> T getClassSingleton(Class<T> cls) {
        if (cls != null) {
            try {
                // getMethod finds only a public method with no parameters, inherited ones
                // included; it is invoked with a null receiver, so it must be static.
                Method method = cls.getMethod("getInstance");
                return (T) method.invoke(null);
            } catch (Exception e) {
                CommLog.exceptionLog(e);
                return null;
            }
        }
        return null;
    }

    public static <T> T getClassInstance(Class<T> cls) {
        if (cls != null) {
            try {
                Constructor<T> constructor = cls.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (Exception e) {
                CommLog.exceptionLog(e);
                return null;
            }
        }
        return null;
    }

}
