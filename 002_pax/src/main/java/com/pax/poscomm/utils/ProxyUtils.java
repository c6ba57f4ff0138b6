/*
 * Builds fully qualified class names from a communication type and loads them through ClassUtils,
 * giving proxies, connections, channel helpers, configs and request or response objects. The types
 * HTTP, HTTPS, SSL and TCP all share the package segment net; any other type is used as written,
 * lower-cased for the package and upper-cased for the class name. getConnectImpl first asks the
 * type's channel helper for a channel name, then loads the class for that type and channel. A
 * class that cannot be found or built gives null, except that requests and responses fall back to
 * their base classes.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;

import com.pax.poscomm.aidl.StringBuilderUtil;
import com.pax.poscomm.base.BaseChannelHelper;
import com.pax.poscomm.base.connection.BaseConnection;
import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.config.ConnectCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;

/**
 * Utils for loading class method
 */
@Keep
public class ProxyUtils {

    public static boolean isNetType(String type){
        // Matching is case-sensitive, so "tcp" is not treated as a net type and keeps its own
        // package segment.
        return "HTTP".equals(type) || "HTTPS".equals(type) || "SSL".equals(type)|| "TCP".equals(type);
    }

    public static <T extends BaseProxy> T getProxy(CommCfg commCfg) {
        String className = commCfg.getType();
        if (isNetType(className)) {
            className = "net";
        }
        String pkgPrefix = StringBuilderUtil.create("com.pax.poscomm.")
                .append(className.toLowerCase())
                .append(".")
                .toString();
        String clsName = StringBuilderUtil.create(className.toUpperCase())
                .append("Proxy")
                .toString();
        // For type TCP this loads com.pax.poscomm.net.NETProxy and calls its constructor taking a
        // CommCfg; it returns null if that class or constructor is absent.
        return (T) ClassUtils.getClassInstance(pkgPrefix + clsName,
                new Class[]{CommCfg.class},
                commCfg);
    }

    /**
     * Generate a Connection obj for given commCfg.
     */
    public static <T extends BaseConnection> T getConnectImpl(CommCfg commCfg) {
        return getConnectImpl(commCfg, getProxyChannelName(commCfg));
    }

    /**
     * Factory Method Pattern: load the connection class for the type and channel of commCfg.
     */
    public static <T extends BaseConnection> T getConnectImpl(CommCfg commCfg, String channel) {
        String proxy = commCfg.getType();
        if (isNetType(proxy)) {
            proxy = "net";
        }

        // For type TCP and channel Ab the result is com.pax.poscomm.net.ab.NET_Ab: the channel is
        // lower-cased in the package but kept as given in the class name.
        String pkgPrefix = StringBuilderUtil.create("com.pax.poscomm.")
                .append(proxy.toLowerCase())
                .append(".")
                .append(channel.toLowerCase())
                .append(".")
                .toString();

        String clsName = StringBuilderUtil.create(proxy.toUpperCase())
                .append("_")
                .append(channel)
                .toString();
        // An empty channel name, as returned when no helper exists, forms a class name that cannot
        // load, so null is returned.
        return (T) ClassUtils.getClassInstance(pkgPrefix + clsName,
                new Class[]{CommCfg.class},
                commCfg);
    }

    public static String getProxyChannelName(CommCfg commCfg) {
        BaseChannelHelper helper = getProxyChannelHelper(commCfg.getType());
        String channelName = "";
        if (helper != null) {
            // Without a helper the name stays empty and is still logged and returned.
            channelName = helper.parseChannelName(commCfg);
        }
        CommLog.v("ChannelName:" + channelName);
        return channelName;
    }

    /**
     * Factory module to get the channel helper for a kind of Proxy,
     * falling back to the default helper when none is found.
     */
    public static <T extends BaseChannelHelper> T getProxyChannelHelper(String protocol) {
        if (isNetType(protocol)) {
            protocol = "net";
        }
        // For TCP this tries com.pax.poscomm.net.NETChannelHelper through a no-argument
        // constructor, then NETDefaultChannelHelper; it returns null if neither loads.
        BaseChannelHelper helper = ClassUtils.getClassInstance(StringBuilderUtil.create("com.pax.poscomm.")
                .append(protocol.toLowerCase())
                .append(".")
                .append(protocol.toUpperCase())
                .append("ChannelHelper")
                .toString());
        if (helper == null) {
            //try default helper
            helper = ClassUtils.getClassInstance(StringBuilderUtil.create("com.pax.poscomm.")
                    .append(protocol.toLowerCase())
                    .append(".")
                    .append(protocol.toUpperCase())
                    .append("DefaultChannelHelper")
                    .toString());
        }
        return (T) helper;
    }

    public static <T extends ConnectCfg> T getConnectCfg(String type) {
        if (isNetType(type)) {
            type = "net";
        }
        // For TCP this loads com.pax.poscomm.net.config.NETCfg; a null type throws
        // NullPointerException when lower-cased, as in the other factories here.
        return (T) ClassUtils.getClassInstance(StringBuilderUtil.create("com.pax.poscomm.")
                .append(type.toLowerCase())
                .append(".")
                .append("config.")
                .append(type.toUpperCase())
                .append("Cfg")
                .toString());
    }

    public static <T extends CommRequest> T getCommRequest(String type) {
        if (isNetType(type)) {
            type = "net";
        }
        T req = (T) ClassUtils.getClassInstance(StringBuilderUtil.create("com.pax.poscomm.")
                .append(type.toLowerCase())
                .append(".")
                .append("entity.")
                .append(type.toUpperCase())
                .append("Request")
                .toString());
        // A type lacking its own entity Request class gets a plain CommRequest, so null comes back
        // only if the base class itself fails to build.
        if (req == null) {
            // Request is default one
            req = (T) ClassUtils.getClassInstance("com.pax.poscomm.entity.CommRequest");
        }
        return req;
    }

    public static <T extends CommResponse> T getCommResponse(String type) {
        if (isNetType(type)) {
            type = "net";
        }
        T resp = (T) ClassUtils.getClassInstance(StringBuilderUtil.create("com.pax.poscomm.")
                .append(type.toLowerCase())
                .append(".")
                .append("entity.")
                .append(type.toUpperCase())
                .append("Response")
                .toString());
        // The same fallback applies to responses, with the base CommResponse.
        if (resp == null) {
            // Response is default one
            resp = (T) ClassUtils.getClassInstance("com.pax.poscomm.entity.CommResponse");
        }
        return resp;
    }

}
