/*
 * Widens ProtoCommUtils.convertCommProtoType. When the base mapping gives an empty name, "USB" and
 * "BLUETOOTH" map to "cable" and "AIDL" maps to "aidl"; any other type stays empty.
 */
package com.pax.posproto.utils;

import android.support.annotation.Keep;

import com.pax.poscomm.utils.StringUtils;

@Keep
public class ProtoUtils extends ProtoCommUtils {
    public static String convertProtoType(String commType) {
        String protoType = convertCommProtoType(commType);
        if (StringUtils.isEmpty(protoType)) {
            if ("USB".equals(commType) || "BLUETOOTH".equals(commType)) {
                protoType = "cable";
            } else if ("AIDL".equals(commType)) {
                protoType = "aidl";
            }
        }
        return protoType;
    }
}
