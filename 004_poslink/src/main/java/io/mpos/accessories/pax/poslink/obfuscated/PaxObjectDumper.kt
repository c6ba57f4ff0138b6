package io.mpos.accessories.pax.poslink.obfuscated

import com.pax.poslink.ManageRequest
import com.pax.poslink.base.BaseRequest
import com.pax.poslink.base.BaseResponse
import com.visa.logger.LogLevel
import io.mpos.accessories.pax.poslink.obfuscated.ReflectiveObjectFormatter.PrimitiveArrayFormatter
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * A standalone, generic debug printer for POJOs.
 *
 *
 * If a class overrides `#toString`, an invocation of that method is used.
 *
 *
 * Otherwise, the PaxObjectDumper utility tries to call reflectively a bunch of the object's getters,
 * based on the assumption that each method commencing with "get" is a getter. If the object doesn't have
 * any methods whose name starts with "get", the printer cannot see any properties and simply visits
 * the fields of the object. In either case, the return values of the manufactured properties are printed
 * as a JSON object.
 *
 *
 * Additional specializations for specific classes allow turning POSLink's SDK requests and
 * responses to be easily examined using the same machinery.
 */
object PaxObjectDumper {

    /**
     * Keys are setter names without "set"; values are ManageRequest fields. Filled once in init,
     * then only read.
     */
    val requestFieldMap: MutableMap<String, Field> = HashMap()

    /**
     * Prepares reverse mappings from setter names to field names, in order to be able to reflectively print out
     * POSLink SDK requests based on the calls that were made on them.
     */
    init {
        // Collect all non-static fields from ManageRequest to a Map from field names
        for (field in ManageRequest::class.java.declaredFields) {
            if (!Modifier.isStatic(field.modifiers)) {
                requestFieldMap[field.name] = field
            }
        }

        // Remap fields with different names in getter/setter names and field names
        try {
            // These entries cover setters whose names differ from the ManageRequest field names.
            requestFieldMap["PinBypassFlag"] = ManageRequest::class.java.getDeclaredField("NullPinFlag")
            requestFieldMap["LaserScannerFlag"] =
                ManageRequest::class.java.getDeclaredField("ScannerEntryFlag")
            requestFieldMap["ZipPrompt"] = ManageRequest::class.java.getDeclaredField("ZipCodePrompt")
            requestFieldMap["MaxAccountLength"] =
                ManageRequest::class.java.getDeclaredField("MAXAccountLength")
            requestFieldMap["MinAccountLength"] =
                ManageRequest::class.java.getDeclaredField("MINAccountLength")
            requestFieldMap["EdcType"] = ManageRequest::class.java.getDeclaredField("EDCType")
            requestFieldMap["KeySLot"] = ManageRequest::class.java.getDeclaredField("KeySlot")
            requestFieldMap["PinEncryptionType"] = ManageRequest::class.java.getDeclaredField("PinAlgorithm")
            requestFieldMap["TimeOut100ms"] = ManageRequest::class.java.getDeclaredField("TimeOut")
            requestFieldMap["File"] = ManageRequest::class.java.getDeclaredField("FileName")

        } catch (e: NoSuchFieldException) {
            AppLogger.logError( "PaxObject", "ManageRequest field missing", e)
        }

    }

    /**
     * Generates a String describing the object, for use when logging.
     */
    fun toDebugString(obj: Any): String {
        // A custom toString wins over reflection, even if it prints less than the getters would.
        if (overridesToString(obj)) {
            return obj.toString()
        }

        // check if we can use reflective 'get' calls on the object
        var hasGetters = false
        // Only methods declared on the runtime class are checked, so getters inherited from
        // superclasses do not enable getter mode.
        for (m in obj.javaClass.declaredMethods) {
            if (m.name.startsWith("get")) {
                hasGetters = true
                break
            }
        }

        return dumpObject(obj, hasGetters)
    }

    /**
     * Packs the request into a ManageRequest instance via its `pack` method, then prints only the
     * properties that have a setter on the request.
     */
    fun requestToJson(request: BaseRequest<*>): String {
        var pack: ManageRequest? = null

        try {
            val packMethod = request.javaClass.getDeclaredMethod(
                "pack"
            )
            packMethod.isAccessible = true
            // pack is a non-public method reached by reflection; every failure is swallowed here
            // and then turned into an exception by the null check below.
            pack = packMethod.invoke(request) as ManageRequest
        } catch (ignored: Exception) {
        }

        checkNotNull(pack)

        val builder = StringBuilder("{")
        builder.append("\"").append(request.javaClass.simpleName).append("\":{")

        // get all "set*" methods
        for (method in request.javaClass.declaredMethods) {
            val methodName = method.name
            // Each setter found selects the value shown; the request's own fields are never read,
            // only the packed ManageRequest.
            if (!methodName.startsWith("set")) continue
            val potentialGetterName = methodName.substring(3)
            val correspondingField = requestFieldMap[potentialGetterName]
            if (correspondingField != null) {
                try {
                    correspondingField.isAccessible = true
                    val value = correspondingField[pack]
                    builder.append('"').append(potentialGetterName).append('"').append(":")
                    appendValue(builder, value).append(", ")
                } catch (e: Exception) {
                    AppLogger.logError(
                        "PaxObject",
                        "toString(BaseRequest<T> request) failed for field:$methodName", e
                    )
                }
            } else {
                BaseLogConsumer.DEFAULT_CONSUMER?.log( "PaxObject",
                    "No equivalent ManageRequest field for setter: $methodName", null, LogLevel.WARN)
            }
        }

        // The separator is trimmed before closing the inner object and then the outer wrapper.
        return trimTrailingSeparator(builder).append("}").append("}").toString()
    }

    fun responseToJson(response: BaseResponse): String {
        val simpleName = response.javaClass.simpleName
        return "{\"$simpleName\":" + toDebugString(response) + "}"
    }

    /**
     * Given the object and an indication whether it should try printing properties or fields,
     * converts the object to a JSON string.
     *
     * @param object     POJO to be described.
     * @param fromGetters If true, examines the return values of the '*get*' methods of the object. Otherwise, just
     * expands the values of the fields.
     */
    fun dumpObject(`object`: Any?, fromGetters: Boolean): String {
        if (`object` == null) return "null"

        var clazz: Class<*>? = `object`.javaClass
        val builder = StringBuilder("{")

        // Walks up the class hierarchy so inherited fields and getters are included, stopping
        // before Object.
        while (clazz != null && clazz != Any::class.java) {
            if (fromGetters) {
                for (m in clazz.declaredMethods) {
                    val methodName = m.name
                    if (!methodName.startsWith("get")) continue
                    // Only zero-argument getters are called, since invoke with no arguments would
                    // fail on others.
                    if (m.parameterTypes.isNotEmpty()) {
                        continue
                    }
                    try {
                        m.isAccessible = true
                        val potentialPropertyName = java.lang.StringBuilder(methodName.subSequence(3, methodName.length))
                        val propertyName =
                            if (potentialPropertyName.isNotEmpty()) {
                                val firstChar: Char = potentialPropertyName[0]
                                // The first letter is lowercased unless the second is also
                                // uppercase, so "getName" gives "name" and "getURL" keeps "URL"; a
                                // plain "get" method gives "?".
                                if (Character.isUpperCase(firstChar) && (potentialPropertyName.length == 1 || !Character.isUpperCase(
                                        potentialPropertyName[1]
                                    ))
                                ) {
                                    potentialPropertyName.setCharAt(0, Character.toLowerCase(firstChar))
                                }
                                potentialPropertyName
                            } else {
                                "?"
                            }

                        val value = m.invoke(`object`)
                        builder.append('"').append(propertyName).append('"').append(":")
                        appendValue(builder, value).append(", ")
                    } catch (e: Exception) {
                        AppLogger.logError("PaxObject", "fromGetters failed", e)
                    }

                }
            } else {
                val fields = clazz.declaredFields
                for (field in fields) {
                    // Static fields are skipped, so constants do not appear in the dump.
                    if (Modifier.isStatic(field.modifiers)) {
                        continue
                    }
                    val name: String?
                    val value: Any?
                    try {
                        field.isAccessible = true
                        name = field.name
                        value = field[`object`]
                        builder.append('"').append(name).append('"').append(":")
                        appendValue(builder, value).append(", ")
                    } catch (e: Exception) {
                        AppLogger.logError("PaxObject", "fromFields failed", e)
                    }

                }
            }

            clazz = clazz.superclass
        }

        return trimTrailingSeparator(builder).append("}").toString()
    }

    /**
     * Cuts a ", " substring from the end of the builder, but only in the case when exactly this substring
     * ends this builder, not just a part of it. Used for removing redundant comma and space when building a JSON.
     */
    fun trimTrailingSeparator(builder: StringBuilder): StringBuilder {
        // A builder of two characters or fewer, e.g. "{" or "[", has no element to trim.
        if (builder.length <= 2) return builder
        return if (builder.lastIndexOf(", ") == builder.length - 2) {
            builder.setLength(builder.length - 2)
            builder
        } else {
            builder
        }
    }

    /**
     * Converts a value of an object to a JSON string by appending to [StringBuilder]. Numbers are
     * appended as they are, values whose class overrides toString are quoted.
     *
     *
     * Arrays are given special treatment. Primitive arrays are printed without recursing into their
     * items to generate a compact JSON-like array, whereas object arrays are recursively printed.
     *
     *
     * If the object does not override [Object.toString], the toDebugString method is used on the object.
     */
    fun appendValue(builder: StringBuilder, value: Any?): StringBuilder {
        if (value == null) {
            builder.append("null")
            return builder
        }
        if (value is Number) {
            builder.append(value)
            return builder
        }
        if (value.javaClass.isArray) {
            if (value.javaClass.componentType.isPrimitive) {
                // The non-null assertion throws if no formatter is registered for the primitive
                // component type.
                val formatter = PrimitiveArrayFormatter.formatters[value.javaClass.componentType.name]
                builder.append(formatter!!.format(value))
                return builder
            } else if (value is Array<*>) {
                val arrayBuilder = StringBuilder("[")
                for (item in value) {
                    // Numbers and values with their own toString are appended as single values are.
                    if (item is Number || item != null && overridesToString(item)) {
                        appendValue(arrayBuilder, item).append(", ")
                        continue
                    }
                    var nested = false
                    if (item != null) {
                        // Any other array element is dumped by getters when its class declares a
                        // "get" method, and by fields otherwise.
                        for (m in item.javaClass.declaredMethods) {
                            if (m.name.startsWith("get")) {
                                nested = true
                                break
                            }
                        }
                    }
                    arrayBuilder.append(dumpObject(item, nested)).append(", ")
                }
                builder.append(trimTrailingSeparator(arrayBuilder).append("]").toString())
                return builder
            }
        } else if (overridesToString(value)) {
            // The value is quoted without escaping, so embedded quotes give invalid JSON.
            builder.append('"').append(value).append('"')
            return builder
        }

        // Values without a custom toString are expanded recursively; a cyclic object graph would
        // recurse without end.
        builder.append(toDebugString(value))
        return builder
    }

    fun overridesToString(obj: Any, vararg args: Class<*>?): Boolean {
        try {
            // Found with getMethod, so inherited toString counts; with no args this is the
            // no-argument toString.
            val m = obj.javaClass.getMethod("toString", *args)

            // Inherited methods will return Object#class (or subclass). Methods overridden
            // will return a subclass.
            return m.declaringClass != Any::class.java
        } catch (e: NoSuchMethodException) {
            return false
        } catch (e: SecurityException) {
            return false
        }
    }
}
