package com.pax.posproto;

import android.support.annotation.Keep;

import com.pax.poscomm.base.proxy.BaseProxy;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.ProxyUtils;
import com.pax.posproto.base.IProtoProcessor;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ErrorMsg;
import com.pax.posproto.constant.ProtoCode;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.strategy.IProtoStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Template of the protocol processors. process() runs one exchange: preProcessCmd, connect, then
 * each command as the strategy prepares it goes out through sendRequest, and readResponse reads
 * the answer after the last packet of a request; at the end the link is closed. The subclasses
 * choose the strategy in init and implement connect, sendRequest and readResponse; their wait
 * loops call checkTerminated, which ends the exchange with PROCESS_TIMEOUT once the time given to
 * process() has passed.
 */
@Keep
public abstract class ProtoProcessor implements IProtoProcessor {
    /**
     * sendCancelRequestIfNeeded: a cancel was requested but could not be written.
     */
    protected static final int CANCEL_SEND_FAILED = -100;
    /**
     * sendCancelRequestIfNeeded: nothing was sent.
     */
    protected static final int CANCEL_NOT_SENT = 1;

    protected BaseProxy commProxy;
    protected IProtoStrategy protoStrategy;
    protected ProtoCfg.ProtocolType protocolType;
    protected ProtoCallback protoCallback;

    private String commType;
    private volatile boolean cancelRequested;
    private boolean cancelSent;
    /**
     * End of the running process() call; none outside one.
     */
    private long deadline = Long.MAX_VALUE;

    @Override
    public synchronized void init(ProtoCfg cfg, ProtoCallback callback) {
        protocolType = cfg.protocolType();
        protoCallback = callback;
        commType = cfg.commCfg().getType();
        commProxy = ProxyUtils.getProxy(cfg.commCfg());
    }

    public abstract boolean connect(ProtoResult result);

    /**
     * Looks at the whole command list before anything is sent (short or long connection).
     */
    public void preProcessCmd(List<String> cmds) {
    }

    public abstract boolean sendRequest(CommRequest request, ProtoResult result);

    public abstract boolean readResponse(CommResponse response, ProtoResult result);

    /**
     * Turns the cancel packet into what goes on the wire.
     */
    public String handleCancelRequest(String cancelRequest) {
        return cancelRequest;
    }

    @Override
    public void cancel() {
        cancelRequested = true;
    }

    @Override
    public synchronized ProtoResult process(List<String> cmds, int timeoutMs) {
        ProtoResult result = new ProtoResult();
        if (commProxy == null || protoStrategy == null) {
            result.errCode = ProtoCode.NOT_SUPPORT;
            result.errMsg = ErrorMsg.MACHINE_NOT_SUPPORT + commType;
            return result;
        }
        this.deadline = System.currentTimeMillis() + timeoutMs;
        this.cancelSent = false;
        try {
            preProcessCmd(cmds);
            if (!connect(result)) {
                return result;
            }
            boolean sent = false;
            for (int i = 0; i < cmds.size(); i++) {
                checkTerminated();
                String packet = protoStrategy.preProcessCmd(i, cmds.get(i), cmds.size());
                if (packet == null) {
                    // The strategy drops a command it cannot prepare.
                    CommLog.e("Command " + i + " dropped");
                    continue;
                }
                CommRequest request = CommRequest.createRequest(commType);
                request.setData(packet);
                if (!sendRequest(request, result)) {
                    if (result.isSuccess()) {
                        result.errCode = ProtoCode.SEND_ERROR;
                        result.errMsg = ErrorMsg.SEND_DATA_ERROR;
                    }
                    return result;
                }
                sent = true;
                // The packets of a multi-packet request are answered once, after the last one.
                if (i == cmds.size() - 1 || !protoStrategy.isMultiRequestPackets(packet)) {
                    if (!readResponse(CommResponse.createResponse(commType), result)) {
                        return result;
                    }
                }
            }
            if (!sent) {
                result.errCode = ProtoCode.SEND_ERROR;
                result.errMsg = ErrorMsg.BAD_REQUEST;
            }
            return result;
        } catch (TerminatedException e) {
            result.errCode = e.code;
            result.errMsg = e.getMessage();
            result.body = null;
            return result;
        } finally {
            commProxy.disconnect();
            cancelRequested = false;
            deadline = Long.MAX_VALUE;
        }
    }

    /**
     * Ends the exchange (unchecked, caught in process) once the time given to process has run out.
     */
    protected void checkTerminated() {
        if (System.currentTimeMillis() > deadline) {
            throw new TerminatedException(ProtoCode.PROCESS_TIMEOUT, "PROCESS TIMEOUT");
        }
    }

    /**
     * Sends the strategy's cancel packet once per exchange when a cancel was asked for and
     * canSendNow (nothing of the current message received yet).
     *
     * @return 0 when the cancel was just sent, CANCEL_SEND_FAILED (-100) when writing it failed,
     * CANCEL_NOT_SENT otherwise
     */
    protected int sendCancelRequestIfNeeded(boolean canSendNow) {
        if (!cancelRequested || cancelSent || !canSendNow) {
            return CANCEL_NOT_SENT;
        }
        cancelSent = true;
        CommRequest request = CommRequest.createRequest(commProxy.getCommCfg().getType());
        request.setData(handleCancelRequest(protoStrategy.packCancelCmd()));
        if (commProxy.write(request) < 0) {
            CommLog.e(ErrorMsg.SEND_CANCEL_CMD_ERROR);
            return CANCEL_SEND_FAILED;
        }
        return 0;
    }

    /**
     * A progress packet (the terminal's status report) goes to the callback, when the callback
     * hooks no command or hooks this report's status, and is not part of the response.
     *
     * @return true when the packet was progress
     */
    protected boolean hookProgressIfNeeded(String packet) {
        String progress = protoStrategy.getProgress(packet);
        if (progress == null || progress.isEmpty()) {
            return false;
        }
        if (protoCallback != null) {
            ArrayList<String> hookCmds = protoCallback.getHookCmds();
            if (hookCmds == null || hookCmds.isEmpty() || hookCmds.contains(reportStatus(progress))) {
                protoCallback.onProgress(progress);
            }
        }
        return true;
    }

    private String reportStatus(String progress) {
        try {
            return protoStrategy.getReportStatus(progress);
        } catch (RuntimeException e) {
            return "";
        }
    }

    protected void sendACK(CommRequest request) {
        request.setData(protoStrategy.getACK());
        commProxy.write(request);
    }

    protected void sendNAK(CommRequest request) {
        request.setData(protoStrategy.getNAK());
        commProxy.write(request);
    }

    private static class TerminatedException extends RuntimeException {
        final int code;

        TerminatedException(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }
}
