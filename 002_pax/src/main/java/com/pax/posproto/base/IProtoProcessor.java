package com.pax.posproto.base;

import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.entity.ProtoResult;

import java.util.List;

/**
 * A protocol processor (SOCKET, HTTP, CABLE, CUSTOM ...): set up once, then each call to process
 * carries one list of commands to the terminal and returns its answer.
 */
public interface IProtoProcessor {

    void init(ProtoCfg cfg, ProtoCallback callback);

    /**
     * Sends the commands and reads the response, within timeoutMs for the whole exchange.
     */
    ProtoResult process(List<String> cmds, int timeoutMs);

    /**
     * Asks the running exchange to send the terminal a cancel request.
     */
    void cancel();
}
