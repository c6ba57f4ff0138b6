/*
 * Runs request/response exchanges over an HTTP-style connection, with the framing delegated to a
 * strategy chosen by protocol type. preProcessCmd must run first for each command list; it decides
 * from the first command whether a connection is short. For a short connection, sendRequest
 * connects lazily before writing, and readData disconnects after every response. Reads gather
 * bytes until a blank-line separator appears and the strategy accepts the message. The body after
 * the separator is accepted only when the status line reads 200.
 */
package com.pax.posproto.http;

import android.support.annotation.Keep;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.ProtoProcessor;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ErrorHandler;
import com.pax.posproto.constant.ProtoCode;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.filter.ProtoFilter;
import com.pax.posproto.strategy.StrategyFactory;

import java.util.List;

@Keep
public class HTTPProto extends ProtoProcessor {
    /**
     * Reset for every command list by preProcessCmd, from that list's first command only.
     */
    private boolean isShortConnect = false;
    private boolean isConnected = false;

    /**
     * The blank line that ends the HTTP headers; the body starts after it.
     */
    private static final String HTTP_SPLIT = "\r\n\r\n";

    private boolean readData(CommResponse response, ProtoResult result) {
        StringBuilder rspSb = new StringBuilder();
        int errCode = -1;
        String errMsg = "RECV DATA ERROR";
        String recvData;

        response.setReadByBuffer(new byte[1024]);

        // Loops while the strategy reports a progress message, so intermediate progress bodies are
        // read and logged but only the last message is kept.
        do {
            checkTerminated();
            recvData = readServerMsg(response);

            int index = recvData.indexOf(" ");
            // Reads the three characters after the first space, e.g. "HTTP/1.1 200 OK": the space
            // is at 8, so the substring from 9 to 12 gives "200".
            if (index > 0 && recvData.substring(index + 1, index + 4).equals("200")) {
                // Uses the last separator, so any header-like text before it is discarded as well.
                recvData = recvData.substring(recvData.lastIndexOf(HTTP_SPLIT) + HTTP_SPLIT.length());

                CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(
                        recvData, 1, protocolType), 1));
                errCode = 0;
                errMsg = null;
            } else {
                CommLog.d(CommLog.convert2Hex(recvData, 1));
                errCode = -1;
                errMsg = "BAD REQUEST";
                // The first non-200 reply ends reading at once, even in the middle of progress
                // messages.
                break;
            }
        } while (hookProgressIfNeeded(recvData));

        if (errCode == 0) {
            // Only the final recvData is appended, since each loop pass overwrites it.
            rspSb.append(protoStrategy.concatResponse(recvData));
        }

        if (errCode == 0) {
            result.errCode = 0;
            result.body = rspSb.toString();
        } else {
            result.errCode = ProtoCode.RECV_ERROR;
            result.errMsg = errMsg;
        }

        if (isShortConnect) {
            commProxy.disconnect();
            isConnected = false;
        }
        return errCode == 0;
    }

    private String readServerMsg(CommResponse response) {
        StringBuilder revBuf = new StringBuilder();
        int index = -1;
        do {
            checkTerminated();
            // Passes whether nothing has arrived yet for this message.
            sendCancelRequestIfNeeded(revBuf.length() == 0);
            int len = commProxy.read(response);
            if (len > 0) {
                revBuf.append(new String(response.getRecvBuffer(), 0, len, CommConst.BYTE_TO_STRING_CHARSET));
                index = revBuf.indexOf(HTTP_SPLIT);
            }
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                CommLog.e(e.getMessage());
            }
        } while (index < 0 || !protoStrategy.isRequestValid(getToBeValidServerMsg(revBuf.toString(), index)));
        return revBuf.toString();
    }

    /**
     * For PJ only the body after the separator is validated; other types validate from the
     * separator onward, separator included.
     */
    private String getToBeValidServerMsg(String receive, int index) {
        return protocolType == ProtoCfg.ProtocolType.PJ ?
                receive.substring(index + HTTP_SPLIT.length()) : receive.substring(index);
    }

    private boolean writeData(CommRequest request, ProtoResult result) {
        // CLASSIC payloads are base64-encoded in place, so the request object carries the encoded
        // text after this call.
        if (protocolType == ProtoCfg.ProtocolType.CLASSIC) {
            byte[] srcData = request.getData().getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET);
            request.setData(BASE64Encoder.encode(srcData));
        }
        int length = commProxy.write(request);
        if (length < 0) {
            result.errCode = ProtoCode.SEND_ERROR;
            result.errMsg = ErrorHandler.optMsg(length, "SEND DATA ERROR");
            return false;
        }
        return true;
    }

    @Override
    public synchronized void init(ProtoCfg cfg, ProtoCallback callback) {
        super.init(cfg, callback);
        protoStrategy = StrategyFactory.getStrategy(protocolType, "http");
    }

    @Override
    public boolean connect(ProtoResult result) {
        int retCode = commProxy.connect();
        if (retCode < 0) {
            result.errCode = ProtoCode.CONNECT_ERROR;
            result.errMsg = ErrorHandler.optMsg(retCode, "CONNECT ERROR");
        }
        // Only a return of exactly 0 marks the link connected; positive codes set no error but
        // leave it unconnected.
        isConnected = (retCode == 0);
        return result.isSuccess();
    }

    @Override
    public void preProcessCmd(List<String> cmds) {
        isShortConnect = protoStrategy.checkShortConnect(cmds.get(0));
    }

    @Override
    public boolean sendRequest(CommRequest request, ProtoResult result) {
        // A short connection is reopened before each request, because readData drops it after
        // every response.
        if (isShortConnect && !isConnected) {
            if (connect(result)) {
                checkTerminated();
            } else {
                return false;
            }
        }
        return writeData(request, result);
    }

    @Override
    public boolean readResponse(CommResponse response, ProtoResult result) {
        return readData(response, result);
    }

    @Override
    public String handleCancelRequest(String cancelRequest) {
        // Cancel requests are base64-encoded in the same way as CLASSIC payloads in writeData.
        return BASE64Encoder.encode(cancelRequest.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET));
    }
}
