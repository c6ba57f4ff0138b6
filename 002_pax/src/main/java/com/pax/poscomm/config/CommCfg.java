package com.pax.poscomm.config;

import android.content.Context;
import android.support.annotation.Keep;

import com.pax.poscomm.utils.ProxyUtils;

import java.util.Objects;

/**
 * Communication settings: the type ("TCP", "HTTP", "HTTPS", "SSL", "USB", "CUSTOM" ...), the
 * type's connection settings, the timeout in ms, and the Android context where one is needed.
 */
@Keep
public class CommCfg {
    public static final int DEFAULT_TIMEOUT = 30000;

    private final Context context;
    private final String type;
    private final ConnectCfg connectCfg;
    private final int timeout;

    private CommCfg(ConfigBuilder builder) {
        this.context = builder.context;
        this.type = builder.type;
        this.connectCfg = builder.connectCfg;
        this.timeout = builder.timeout;
    }

    public String getType() {
        return type;
    }

    public Context getContext() {
        return context;
    }

    public ConnectCfg getConnectCfg() {
        return connectCfg;
    }

    /**
     * Timeout in ms for connecting and for each blocking read.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * The context is left out, so the same settings made from two contexts are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CommCfg commCfg = (CommCfg) o;
        return timeout == commCfg.timeout
                && Objects.equals(type, commCfg.type)
                && Objects.equals(connectCfg, commCfg.connectCfg);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, connectCfg, timeout);
    }

    @Keep
    public static class ConfigBuilder {
        private final Context context;
        private String type;
        private ConnectCfg connectCfg;
        private int timeout = DEFAULT_TIMEOUT;

        public ConfigBuilder(Context context) {
            this.context = context;
        }

        /**
         * Sets the type and creates its connection settings
         * (com.pax.poscomm.&lt;type&gt;.config.&lt;TYPE&gt;Cfg), which the caller fills in; null when
         * the type has no settings class.
         */
        public <T extends ConnectCfg> T createConnectConfig(String type) {
            this.type = type;
            this.connectCfg = ProxyUtils.getConnectCfg(type);
            return (T) connectCfg;
        }

        public ConfigBuilder setTimeout(int timeoutMs) {
            this.timeout = timeoutMs;
            return this;
        }

        public CommCfg build() {
            return new CommCfg(this);
        }
    }
}
