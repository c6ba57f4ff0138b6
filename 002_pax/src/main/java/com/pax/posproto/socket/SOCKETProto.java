/*
 * Runs request/response exchanges over a raw socket using an ACK/NAK, LRC-checked framed protocol;
 * start and end markers and the packet checks come from a strategy chosen by protocol type.
 * Writing resends on NAK and waits for an ACK. Reading cuts the incoming stream into frames and
 * carries over any surplus bytes in lastReceivePart. It verifies each frame's LRC and answers it
 * with ACK or NAK, and it collects frames until a single-packet frame or an EOT ends the response.
 * Short connections are opened in sendRequest and closed at the end of readResponse.
 */
package com.pax.posproto.socket;

import android.support.annotation.Keep;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.TimeUtils;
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
public class SOCKETProto extends ProtoProcessor {
    private boolean isShortConnect = false;
    private boolean isConnected = false;
    /**
     * Bytes received past the current frame, used to seed the next readServerMsg; cleared at the
     * end of readResponse so nothing leaks into the next exchange.
     */
    private String lastReceivePart = "";

    private boolean writeData(CommRequest request, ProtoResult result) {
        // Up to four sends: one attempt plus three resends, each made only after a NAK.
        for (int retry = 0; retry <= 3; retry++) {
            int length = commProxy.write(request);
            if (length < 0) {
                result.errCode = ProtoCode.SEND_ERROR;
                result.errMsg = ErrorHandler.optMsg(length, "SEND DATA ERROR");
                return false;
            }

            CommResponse ackResponse = CommResponse.createResponse(commProxy.getCommCfg().getType());
            // The receive buffer is sized to twice the ACK string's length.
            ackResponse.setReadByBuffer(new byte[2 * protoStrategy.getACK().length()], protoStrategy.getACK().length());
            long beginTime = System.currentTimeMillis();
            String receiveStr = "";
            // Polls for up to 9000 ms; on timeout receiveStr stays empty, which is neither ACK nor
            // NAK and so ends the loop with an error.
            while (!TimeUtils.isTimeout(beginTime, 9000)) {
                checkTerminated();
                length = commProxy.read(ackResponse);
                if (length > 0) {
                    receiveStr = new String(ackResponse.getRecvBuffer(), 0, ackResponse.getRecvLength(),
                            CommConst.BYTE_TO_STRING_CHARSET);
                    break;
                }
            }
            CommLog.d(CommLog.convert2Hex(receiveStr, 1));
            if (protoStrategy.isACK(receiveStr)) {
                return true;
            }
            // Any reply other than NAK, including silence, stops retrying at once.
            if (!protoStrategy.isNAK(receiveStr)) {
                break;
            }
        }

        result.errCode = ProtoCode.SEND_ERROR;
        result.errMsg = "RECV ACK ERROR";
        return false;
    }

    private String readServerMsg(CommResponse response) {
        StringBuilder revBuf = new StringBuilder(lastReceivePart);
        do {
            checkTerminated();
            sendCancelRequestIfNeeded(revBuf.length() == 0);
            int len = commProxy.read(response);
            if (len > 0) {
                revBuf.append(new String(response.getRecvBuffer(), 0, len, CommConst.BYTE_TO_STRING_CHARSET));
            }
            try {
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                CommLog.v(e.getMessage());
            }
            // Once a start marker exists, the frame is cut at the next start marker found by the
            // checks below.
            int firstStartIndex = revBuf.indexOf(protoStrategy.getCommandStartStr());
            if (firstStartIndex >= 0) {
                // Bytes before the first start marker are dropped.
                revBuf.delete(0, firstStartIndex);
                int secondStartIndex = revBuf.indexOf(protoStrategy.getCommandStartStr(), 1);
                if (secondStartIndex > 0) {
                    String endStr = protoStrategy.getCommandEndStrBeforeLrc();
                    // A start marker right after the end marker is treated as the byte that closes
                    // the current frame, not as a new frame, so the cut moves to the following
                    // start marker. E.g. with start S and end E, "S..ES..." keeps "S..ES.." up to
                    // the third S.
                    if (endStr.equals(revBuf.charAt(secondStartIndex - 1) + "")) {
                        int thirdStartIndex = revBuf.indexOf(protoStrategy.getCommandStartStr(), secondStartIndex + 1);
                        if (thirdStartIndex > 0) {
                            lastReceivePart = revBuf.substring(thirdStartIndex);
                            revBuf.delete(thirdStartIndex, revBuf.length());
                        } else {
                            lastReceivePart = "";
                        }
                    } else {
                        // Otherwise the second marker begins the next frame: it and everything
                        // after are saved for the next call.
                        lastReceivePart = revBuf.substring(secondStartIndex);
                        revBuf.delete(secondStartIndex, revBuf.length());
                    }
                } else {
                    lastReceivePart = "";
                }
            }
        } while (!protoStrategy.isRequestValid(revBuf.toString()));
        return revBuf.toString();
    }

    @Override
    public synchronized void init(ProtoCfg cfg, ProtoCallback callback) {
        super.init(cfg, callback);
        protoStrategy = StrategyFactory.getStrategy(protocolType, "socket");
    }

    @Override
    public boolean connect(ProtoResult result) {
        int retCode = commProxy.connect();
        isConnected = retCode >= 0;
        if (!isConnected) {
            result.errCode = ProtoCode.CONNECT_ERROR;
            // Return code -13 gets its own message; every other failure goes through ErrorHandler.
            if (retCode == -13) {
                result.errMsg = "IP FORMAT ERROR";
            } else {
                result.errMsg = ErrorHandler.optMsg(retCode, "CONNECT ERROR");
            }
        }
        return isConnected;
    }

    @Override
    public void preProcessCmd(List<String> cmds) {
        isShortConnect = protoStrategy.checkShortConnect(cmds.get(0));
    }

    @Override
    public boolean sendRequest(CommRequest request, ProtoResult result) {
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
        CommRequest request = CommRequest.createRequest(commProxy.getCommCfg().getType());
        int errCode = ProtoCode.RECV_ERROR;
        String errMsg = "RECV DATA ERROR";
        String recvData;
        StringBuilder rspSb = new StringBuilder();

        response.setReadByBuffer(new byte[4096]);

        // Five read rounds at most; reaching retry 5 ends with "RECV EOT ERROR". Frames accepted
        // in earlier rounds stay in rspSb.
        int retry = 0;
        retryLoop:
        while (retry < 6) {
            if (retry == 5) {
                errCode = ProtoCode.RECV_ERROR;
                errMsg = "RECV EOT ERROR";
                CommLog.e("Reach max retry counts, TIME OUT");
                break;
            }
            do {
                checkTerminated();
                recvData = readServerMsg(response);
                CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(
                        recvData, 1, protocolType), 1));

                // An EOT completes the response only if at least one frame has been collected; an
                // EOT first fails the whole read without retrying.
                if (protoStrategy.checkEOT(recvData)) {
                    if (rspSb.length() == 0) {
                        errCode = ProtoCode.RECV_ERROR;
                        errMsg = "RECEIVED EOT RATHER THAN RESPONSE";
                        break retryLoop;
                    } else {
                        errCode = 0;
                        errMsg = null;
                    }
                    break;
                } else {
                    recvData = protoStrategy.filterResponse(recvData);
                    boolean validity = protoStrategy.checkLRC(recvData);
                    // A bad LRC sends NAK and starts a new round, so the server can resend the
                    // frame.
                    if (!validity) {
                        errCode = ProtoCode.RECV_ERROR;
                        sendNAK(request);
                        break;
                    }

                    // Progress frames are neither appended nor acknowledged; reading simply
                    // continues.
                    if (hookProgressIfNeeded(recvData)) {
                        continue;
                    }
                    errCode = 0;
                    errMsg = null;
                    rspSb.append(protoStrategy.concatResponse(recvData));

                    sendACK(request);

                    // Multi-packet frames keep the inner loop going until a final frame or an EOT
                    // arrives.
                    if (!protoStrategy.isMultiResponsePackets(recvData)) {
                        break;
                    }
                }
            } while (true);
            if (errCode == 0) {
                break;
            }
            retry++;
        }

        if (errCode == 0) {
            result.errCode = 0;
            result.body = rspSb.toString();
        } else {
            result.errCode = errCode;
            result.errMsg = errMsg;
        }
        if (isShortConnect) {
            commProxy.disconnect();
            isConnected = false;
        }
        try {
            // Pauses 300 ms before returning, on both success and failure.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            CommLog.e(e.getMessage());
        }
        lastReceivePart = "";
        return errCode == 0;
    }
}
