/*
 * Chooses the protocol strategy for a configuration. The PJ protocol gets a JSON strategy selected
 * by name, and every other protocol type gets a new ClassicStrategy. The result is cast without a
 * check to the caller's type T, so a mismatched T fails with ClassCastException where the result
 * is assigned.
 */
package com.pax.posproto.strategy;

import com.pax.posproto.cable.CABLEJsonProtoStrategy;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.http.HTTPJsonProtoStrategy;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.utils.ProtoUtils;

/**
 * 协议策略构建类。
 */
public class StrategyFactory {

    public static <T extends IProtoStrategy> T getStrategy(ProtoCfg protoCfg) {
        if (ProtoCfg.ProtocolType.PJ == protoCfg.protocolType()) {
            // The JSON strategy name is derived from the communication config type rather than
            // passed in.
            String jsonProtoName = ProtoUtils.convertProtoType(protoCfg.commCfg().getType());
            return (T) createJsonStrategy(jsonProtoName);
        } else {
            // A new instance per call keeps each caller's file-chunk state separate.
            return (T) new ClassicStrategy();
        }
    }

    public static <T extends IProtoStrategy> T getStrategy(ProtoCfg.ProtocolType protocolType,
                                                  String jsonProtoName) {
        if (ProtoCfg.ProtocolType.PJ == protocolType) {
            return (T) createJsonStrategy(jsonProtoName);
        } else {
            return (T) new ClassicStrategy();
        }
    }

    public static IJsonStrategy createJsonStrategy(String jsonProtoName) {
        IJsonStrategy jsonStrategy;
        // "cable" and "http" produce new instances on each call; any other name, including null,
        // falls back to JsonStrategy.getIJsonStrategy().
        if ("cable".equals(jsonProtoName)) {
            jsonStrategy = new CABLEJsonProtoStrategy();
        } else if("http".equals(jsonProtoName)){
            jsonStrategy = new HTTPJsonProtoStrategy();
        } else {
            jsonStrategy = JsonStrategy.getIJsonStrategy();
        }
        return jsonStrategy;
    }
}
