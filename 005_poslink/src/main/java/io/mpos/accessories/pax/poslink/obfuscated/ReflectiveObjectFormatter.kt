/*
 * Renders POSLink requests, responses and other objects as JSON-like text for logging, using
 * reflection. Objects go through formatObject. A class with its own toString is used as is;
 * otherwise every class level up to Object is walked, and its no-argument get methods or its
 * instance fields become key-value pairs, with appendValue recursing into nested values and
 * arrays. Requests take a separate path: the request's pack method yields a ManageRequest, and
 * each setter is matched through fieldCache to the ManageRequest field whose value is printed.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.ManageRequest
import com.pax.poslink.base.BaseRequest
import com.pax.poslink.base.BaseResponse
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Arrays
import java.util.HashMap
import java.util.Locale

object ReflectiveObjectFormatter {

    /**
     * Maps a request property name (the setter name minus its set prefix) to the ManageRequest
     * field holding the packed value. It is written only during initialization and read only by
     * formatRequest.
     */
    private val fieldCache: MutableMap<String, Field> = HashMap()

    init {
        val declaredFields = ManageRequest::class.java.declaredFields
        for (field in declaredFields) {
            if (!Modifier.isStatic(field.modifiers)) {
                fieldCache[field.name] = field
            }
        }
        // Setter names on the request classes that differ from the ManageRequest field names
        try {
            // All aliases share one try block, so the first missing field stops the aliases after
            // it from being added, while the ones before it stay.
            fieldCache["PinBypassFlag"] = ManageRequest::class.java.getDeclaredField("NullPinFlag")
            fieldCache["LaserScannerFlag"] = ManageRequest::class.java.getDeclaredField("ScannerEntryFlag")
            fieldCache["ZipPrompt"] = ManageRequest::class.java.getDeclaredField("ZipCodePrompt")
            fieldCache["MaxAccountLength"] = ManageRequest::class.java.getDeclaredField("MAXAccountLength")
            fieldCache["MinAccountLength"] = ManageRequest::class.java.getDeclaredField("MINAccountLength")
            fieldCache["EdcType"] = ManageRequest::class.java.getDeclaredField("EDCType")
            fieldCache["KeySLot"] = ManageRequest::class.java.getDeclaredField("KeySlot")
            fieldCache["PinEncryptionType"] = ManageRequest::class.java.getDeclaredField("PinAlgorithm")
            fieldCache["TimeOut100ms"] = ManageRequest::class.java.getDeclaredField("TimeOut")
            fieldCache["File"] = ManageRequest::class.java.getDeclaredField("FileName")
        } catch (e: NoSuchFieldException) {
            logError("PaxObject", "ManageRequest field missing", e)
        }
    }

    @JvmStatic
    fun formatObject(`object`: Any): String {
        // Early exit if toString is overridden
        return if (hasOverriddenMethod(`object`, "toString")) {
            `object`.toString()
        } else objectToString(`object`, hasGetters(`object`))
    }

    private fun arrayToString(array: Array<Any?>): String {
        val builder = StringBuilder("[")
        for (e in array) {
            appendValue(builder, e).append(", ")
        }
        // Each element is followed by a separator and the last one is cut off here, so an empty
        // array prints as [].
        return trimTrailingSeparator(builder).append("]").toString()
    }

    private fun objectToString(`object`: Any?, useGetters: Boolean): String {
        if (`object` == null) {
            return "null"
        }
        var clazz: Class<in Any>? = `object`.javaClass
        val builder = StringBuilder("{")
        // Members declared in superclasses are included too, and the walk stops before Object. The
        // choice between getters and fields is made once and applied to every level.
        while (clazz != null && clazz != Any::class.java) {
            if (useGetters) {
                appendGetters(builder, `object`, clazz)
            } else {
                appendFields(builder, `object`, clazz)
            }
            clazz = clazz.superclass
        }
        return trimTrailingSeparator(builder).append("}").toString()
    }

    private fun trimTrailingSeparator(builder: StringBuilder): StringBuilder {
        if (builder.length > 2 && builder.lastIndexOf(", ") == builder.length - 2) {
            builder.setLength(builder.length - 2)
        }
        return builder
    }

    private fun appendGetters(builder: StringBuilder, `object`: Any, clazz: Class<in Any>) {
        // Any declared method whose name starts with get and that takes no parameters is treated
        // as a getter, whatever its return type. A getter that throws is logged and skipped, and
        // the other properties still print.
        for (method in clazz.declaredMethods) {
            val methodName = method.name
            if (!methodName.startsWith("get")) {
                continue
            }
            val parameterTypes = method.parameterTypes
            if (parameterTypes.size > 0) {
                continue
            }
            try {
                method.isAccessible = true
                val result = method.invoke(`object`)

                // Getter name is a Java-style name. It must be converted into a JSON key.
                appendKeyValue(builder, getterToPropertyName(methodName), result).append(", ")
            } catch (ex: Exception) {
                logError("PaxObject", "fromGetters failed", ex)
            }
        }
    }

    /**
     * Strips 'get' prefix and decapitalizes property name if necessary
     *
     * @param methodName - Java-code-style getter name starting with 'get'. Must be a getter (i.e. start with a 'get').
     * @return Best guess at JSon-able name of a JavaBean property.
     */
    private fun getterToPropertyName(methodName: CharSequence): CharSequence {
        // Example: getResultCode gives resultCode and getX gives x, while getURL stays URL because
        // its second letter is also uppercase.
        val name = StringBuilder(methodName.subSequence(3, methodName.length))
        return if (name.length > 0) {
            decapitalize(name)
        } else "?"
        // Should never happen, but still handle it
    }

    private fun decapitalize(name: StringBuilder): StringBuilder {
        val firstChar = name[0]
        if (Character.isUpperCase(firstChar)) {
            val isAllUppercase = name.length > 1 && Character.isUpperCase(name[1])
            // Replace the first uppercase character with lowercase one.
            if (!isAllUppercase) {
                name.setCharAt(0, Character.toLowerCase(firstChar))
            }
        }
        return name
    }

    private fun appendFields(builder: StringBuilder, `object`: Any, clazz: Class<in Any>) {
        // Static fields are skipped, and every instance field, private ones included, is read. A
        // failing read only drops that field.
        for (field in clazz.declaredFields) {
            if (Modifier.isStatic(field.modifiers)) {
                continue
            }
            try {
                field.isAccessible = true
                val value = field[`object`]
                appendKeyValue(builder, field.name, value).append(", ")
            } catch (ex: Exception) {
                logError("PaxObject", "fromFields failed", ex)
            }
        }
    }

    private fun appendKeyValue(builder: StringBuilder, key: CharSequence, `object`: Any?): StringBuilder {
        builder.append('"').append(key).append('"').append(":")
        return appendValue(builder, `object`)
    }

    /**
     * Formats a primitive array by its element type, and each constant casts to its own array
     * class. Bytes become one quoted hex string; for example, bytes 0x0A and 0xFF give ["0AFF"].
     * The other types use Arrays.toString.
     */
    internal enum class PrimitiveArrayFormatter {
        BOOLEAN {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as BooleanArray)
            }
        },
        BYTE {
            override fun format(`object`: Any): String {
                return formatBytes(`object` as ByteArray)
            }

            private fun formatBytes(array: ByteArray): String {
                val builder = StringBuilder()
                builder.append("[").append('"')
                for (b in array) {
                    builder.append(String.format("%02X", b))
                }
                builder.append('"').append("]")
                return builder.toString()
            }
        },
        CHAR {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as CharArray)
            }
        },
        SHORT {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as ShortArray)
            }
        },
        INT {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as IntArray)
            }
        },
        LONG {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as LongArray)
            }
        },
        FLOAT {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as FloatArray)
            }
        },
        DOUBLE {
            override fun format(`object`: Any): String {
                return Arrays.toString(`object` as DoubleArray)
            }
        };

        internal class Dispatcher {

            // Picks the formatter by the array's primitive component type name
            fun format(array: Any): String {
                val componentType = array.javaClass.componentType
                // Java names primitive types in lowercase, such as int or byte, which matches the
                // keys built below. appendValue calls this only for primitive arrays, and all
                // eight primitive types have a constant, so the lookup always finds one.
                return formatters[componentType.name]!!.format(array)
            }
        }

        abstract fun format(`object`: Any): String

        companion object {

            val dispatcher = Dispatcher()

            internal val formatters: MutableMap<String, PrimitiveArrayFormatter> = HashMap()


            init {
                for (fmt in PrimitiveArrayFormatter.values()) {
                    // The root locale keeps these keys fixed; under a Turkish default locale
                    // "INT" would lowercase to a dotless i and the int lookup would miss.
                    formatters[fmt.name.lowercase(Locale.ROOT)] = fmt
                }
            }
        }
    }

    private fun appendValue(builder: StringBuilder, `object`: Any?): StringBuilder {
        // Order matters. Null is checked first, then numbers print unquoted, and arrays come
        // before the toString check. Any other type with its own toString, including String and
        // Boolean, prints quoted: 5 prints as 5, but true prints as "true". Remaining objects
        // recurse through formatObject.
        when {
            `object` == null -> builder.append("null")
            `object` is Number -> builder.append(`object`)
            `object`.javaClass.isArray -> {
                if (`object`.javaClass.componentType.isPrimitive) {
                    builder.append(PrimitiveArrayFormatter.dispatcher.format(`object`))
                } else {
                    builder.append(arrayToString(`object` as Array<Any?>))
                }
            }
            hasOverriddenMethod(`object`, "toString") -> builder.append('"').append(`object`).append('"')
            else -> // Lazy mode: try best extract
                builder.append(formatObject(`object`))
        }
        return builder
    }

    private fun hasGetters(`object`: Any): Boolean {
        // Only the runtime class's own declared methods are checked, and any name starting with
        // get counts, even one with parameters.
        val methods = `object`.javaClass.declaredMethods
        for (method in methods) {
            val methodName = method.name
            if (methodName.startsWith("get")) {
                return true
            }
        }
        return false
    }

    private fun hasOverriddenMethod(
        `object`: Any,
        methodName: String,
        vararg parameterTypes: Class<*>
    ): Boolean {
        try {
            // getMethod also finds inherited public methods, so this is true when the object's
            // class or any superclass other than Object declares the method.
            val toStringMethod = `object`.javaClass.getMethod(methodName, *parameterTypes)
            val declaringClass = toStringMethod.declaringClass
            return declaringClass != Any::class.java
        } catch (ex: NoSuchMethodException) {
            return false
        } catch (ex: SecurityException) {
            return false
        }
    }

    private fun packRequest(request: BaseRequest<*>): ManageRequest? {
        val clazz: Class<out BaseRequest<*>> = request.javaClass
        try {
            // pack is looked up on the request's own class only. Any failure, including a missing
            // method, gives null.
            val m = clazz.getDeclaredMethod("pack")
            m.isAccessible = true
            return m.invoke(request) as ManageRequest?
        } catch (e: Exception) {
            // Packing failed; the caller reports the missing value
        }
        return null
    }

    fun formatResponse(response: BaseResponse): String {
        // Example: an InputAccountResponse prints as {"InputAccountResponse":...}, where the inner
        // part comes from formatObject.
        return ("{\"" +
                response.javaClass.simpleName +
                "\":" +
                formatObject(response) +
                "}")
    }

    fun formatRequest(request: BaseRequest<*>): String {
        // A request that cannot be packed fails the whole call with IllegalStateException, so no
        // partial output is produced.
        val manageRequest = packRequest(
            request
        ) ?: throw IllegalStateException("Required value was null.")
        val builder = StringBuilder()
        builder.append("{\"" + request.javaClass.simpleName + "\":{")
        val methods = request.javaClass.declaredMethods
        for (method in methods) {
            val methodName = method.name
            if (methodName.startsWith("set")) {
                // Example: setPinBypassFlag gives PinBypassFlag, which the alias table maps to the
                // NullPinFlag field, and the printed key is PinBypassFlag. Setters with no cache
                // entry are logged as warnings and left out.
                val propertyName = methodName.substring(3)
                val field = fieldCache[propertyName]
                if (field != null) {
                    try {
                        field.isAccessible = true
                        val requestValue = field[manageRequest]
                        appendKeyValue(builder, propertyName, requestValue).append(", ")
                    } catch (ex: Exception) {
                        logError("PaxObject", "toString(BaseRequest<T> request) failed for field:$methodName", ex)
                    }
                } else {
                    logWarn(
                        "PaxObject", "No equivalent ManageRequest field for setter: $methodName"
                    )
                }
            }
        }
        return trimTrailingSeparator(builder).append("}").append("}").toString()
    }

    fun parseFlag(flag: String?): Boolean {
        return "1" == flag
    }

    fun toFlag(flag: Boolean): String {
        return if (flag) "1" else "0"
    }
}
