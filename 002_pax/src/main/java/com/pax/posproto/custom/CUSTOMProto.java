/*
 * Frames requests and replies for a POS link whose transport is picked by the configured server
 * comm type: "socket", "http" or "cable". init reads that type and gets a protocol strategy, which
 * supplies the markers, the ACK/NAK/EOT checks, the LRC check and the packet joining used
 * everywhere else. On socket and cable, each send waits for a one-character ACK and is repeated on
 * NAK. Each received frame is LRC-checked and answered with ACK or NAK, and multi-packet replies
 * are joined before the body goes into the ProtoResult. Bytes read past a frame are carried into
 * the next read, and a short-connect flag set in preProcessCmd makes socket and http open the link
 * per exchange and close it after the reply.
 */
package com.pax.posproto.custom;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.custom.config.CUSTOMCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.TimeUtils;
import com.pax.posproto.ProtoProcessor;
import com.pax.posproto.callback.ProtoCallback;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ErrorHandler;
import com.pax.posproto.constant.ProtoCode;
import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.filter.ProtoFilter;
import com.pax.posproto.strategy.StrategyFactory;

import java.util.List;

public class CUSTOMProto extends ProtoProcessor {

    /**
     * Blank line that ends HTTP headers; the HTTP read waits for it before checking the body, and
     * the body is taken from just after its last occurrence.
     */
    public static final String HEADER_END = "\r\n\r\n";
    /**
     * Per-read timeout given to readDataBytes while sendNormal waits for the ACK; the whole wait
     * is capped separately at 8000, measured against System.currentTimeMillis.
     */
    public static final int BYTE_READ_TIMEOUT = 800;
    /**
     * Per-read timeout while sendLimit waits for the ACK after sending split data; that wait is
     * capped at 4000 in all.
     */
    public static final int ACK_READ_TIMEOUT = 1000;

    /**
     * Set from the first command in preProcessCmd for socket and http; when true, sendRequest
     * connects if no link is open and readResponse disconnects after the reply.
     */
    public boolean shortConnect = false;
    /**
     * True only after a connect whose proxy result was exactly 0; readResponse clears it when it
     * closes a short connection.
     */
    public boolean connected = false;
    /**
     * Read from the CUSTOMCfg in init; any value other than "socket", "http" or "cable" makes
     * sendRequest and readResponse return false without touching the result.
     */
    public String serverCommType;

    /**
     * Bytes received after a complete frame are kept here and used as the start of the next socket
     * read. The socket and HTTP paths clear it at the end of an exchange.
     */
    public String pendingData = ""; // 已收的buffer，用来分析粘包
    /**
     * Used by the cable path: writeData sets both, readData replaces the response, and
     * readDataBytes and sendCmd work on them, so they must be set before those methods run.
     */
    public CommRequest currentRequest;
    public CommResponse currentResponse;

    /**
     * Read timeout for a cable read of size bytes, using integer division. Size 1 gives 132/33 = 4
     * and 25/4 = 6; sizes 2 to 34 give a divisor of 3 and so 8; size 64 gives 69/33 = 2 and 12;
     * size 100 gives 33/33 = 1 and 25. readSingleResponse passes sizes up to 100, and readEOT
     * passes the EOT length plus one.
     */
    public static int computeTimeout(int size) {
        return 25 / ((133 - size) / 33);
    }

    /**
     * The connect config must be a CUSTOMCfg or the cast fails; the strategy is chosen from
     * protocolType together with the server comm type read here.
     */
    @Override
    public synchronized void init(ProtoCfg cfg, ProtoCallback callback) {
        super.init(cfg, callback);

        serverCommType = ((CUSTOMCfg) cfg.commCfg().getConnectCfg()).getServerCommType();
        protoStrategy = StrategyFactory.getStrategy(protocolType, serverCommType);
    }

    /**
     * A negative proxy result becomes CONNECT_ERROR with a message from ErrorHandler; connected is
     * set from whether the proxy returned 0, and the return value is what result.isSuccess()
     * reports.
     */
    @Override
    public boolean connect(ProtoResult result) {
        int ret = commProxy.connect();
        if (ret < 0) {
            result.errCode = ProtoCode.CONNECT_ERROR;
            result.errMsg = ErrorHandler.optMsg(ret, "CONNECT ERROR");
        }
        connected = ret == 0;
        return result.isSuccess();
    }

    /**
     * Only the first command decides shortConnect, so the list must hold at least one entry when
     * the type is socket or http; for cable the flag is left as it was.
     */
    @Override
    public void preProcessCmd(List<String> list) {
        if (serverCommType.equals("socket") || serverCommType.equals("http")) {
            shortConnect = this.protoStrategy.checkShortConnect(list.get(0));
        }
    }

    /**
     * Socket sends up to four times, repeating only on NAK. Http sends once, base64-encoding the
     * data for CLASSIC, and cable hands over to writeData. Both network paths connect first when
     * shortConnect is set and no link is open.
     */
    @Override
    public boolean sendRequest(CommRequest request, ProtoResult result) {
        if (serverCommType.equals("socket")) {
            if (shortConnect && !connected) {
                if (!connect(result)) {
                    return false;
                }
                checkTerminated();
            }

            int ret;
            // i runs from 0 to 3, so the request is written at most four times. Example: NAK, NAK,
            // ACK writes three times and returns true; a reply that is neither ACK nor NAK,
            // including nothing before the timeout, stops at once with RECV ACK ERROR.
            for (int i = 0; i <= 3; ++i) {
                ret = commProxy.write(request);
                if (ret < 0) {
                    result.errCode = ProtoCode.SEND_ERROR;
                    result.errMsg = ErrorHandler.optMsg(ret, "SEND DATA ERROR");
                    return false;
                }

                String ack = "";
                CommResponse response = CommResponse.createResponse(commProxy.getCommCfg().getType());
                // The buffer is twice the ACK length but the read length is set to the ACK length,
                // so one read returns at most one ACK's worth of bytes.
                response.setReadByBuffer(new byte[protoStrategy.getACK().length() * 2], protoStrategy.getACK().length());
                long startTime = System.currentTimeMillis();
                // The ACK wait is 9000, measured from System.currentTimeMillis; the first read
                // that returns data ends it, and on timeout ack stays empty.
                int timeout = 9000;
                while (!TimeUtils.isTimeout(startTime, timeout)) {
                    checkTerminated();
                    ret = commProxy.read(response);
                    if (ret > 0) {
                        ack = new String(response.getRecvBuffer(), 0, response.getRecvLength(), CommConst.BYTE_TO_STRING_CHARSET);
                        break;
                    }
                }
                CommLog.d(CommLog.convert2Hex(ack, 1));

                if (protoStrategy.isACK(ack)) {
                    return true;
                } else if (!protoStrategy.isNAK(ack)) {
                    break;
                }
            }

            result.errCode = ProtoCode.SEND_ERROR;
            result.errMsg = "RECV ACK ERROR";
            return false;
        } else if (serverCommType.equals("http")) {
            if (shortConnect && !connected) {
                if (!connect(result)) {
                    return false;
                }
                checkTerminated();
            }

            //只有经典协议需要转换一下
            if (protocolType == ProtoCfg.ProtocolType.CLASSIC) {
                // For CLASSIC only, the data is turned into bytes with the send charset and
                // replaced by its base64 text before writing; this changes the caller's request
                // object.
                request.setData(BASE64Encoder.encode(request.getData().getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET)));
            }
            int ret = commProxy.write(request);
            if (ret < 0) {
                result.errCode = ProtoCode.SEND_ERROR;
                result.errMsg = ErrorHandler.optMsg(ret, "SEND DATA ERROR");
                return false;
            }

            return true;
        } else if (serverCommType.equals("cable")) {
            // 串口通信
            return writeData(request, result);
        }

        return false;
    }

    /**
     * Fills result.body with the joined reply on success and sets errCode and errMsg otherwise;
     * the cable path delegates to readData.
     */
    @Override
    public boolean readResponse(CommResponse response, ProtoResult result) {
        boolean recvSuccess = false;
        StringBuilder builder;
        CommRequest request;
        // Frames are read until one passes isRequestValid. An EOT ends the exchange, a bad LRC
        // answers NAK and starts a new attempt, and a good packet is appended and answered with
        // ACK, with reading going on while the strategy reports more packets.
        if (serverCommType.equals("socket")) {
            request = CommRequest.createRequest(commProxy.getCommCfg().getType());
            builder = new StringBuilder();
            response.setReadByBuffer(new byte[4096]);
            String msg = "RECV DATA ERROR";
            retryLoop:
            for (int i = 0; i < 6; ++i) {
                // Only LRC failures move this counter, so after five bad frames the sixth pass
                // stops with RECV EOT ERROR; the last bad frame has already been NAKed.
                if (i == 5) {
                    msg = "RECV EOT ERROR";
                    CommLog.e("Reach max retry counts, TIME OUT");
                    break;
                }

                // 1. read data
                while (true) {
                    checkTerminated();

                    // Each frame read starts from the bytes left over after the previous frame.
                    StringBuilder procBuff = new StringBuilder(pendingData);
                    String recvData;
                    do {
                        checkTerminated();

                        boolean isBufferEmpty = procBuff.length() == 0;
                        // Told whether nothing has yet arrived for this frame; its return value is
                        // not used on this path.
                        sendCancelRequestIfNeeded(isBufferEmpty);

                        int ret = commProxy.read(response);
                        if (ret > 0) {
                            procBuff.append(new String(response.getRecvBuffer(), 0, ret, CommConst.BYTE_TO_STRING_CHARSET));
                        }
                        try {
                            Thread.sleep(40L);
                        } catch (InterruptedException e) {
                            CommLog.v(e.getMessage());
                        }
                        // A second start marker splits off the trailing text into pendingData so
                        // that a packet stuck to this one is processed on the next read.
                        int beginPos = procBuff.indexOf(this.protoStrategy.getCommandStartStr());
                        if (beginPos >= 0) {
                            // Bytes before the first start marker are dropped.
                            procBuff.delete(0, beginPos);
                            String pending = "";
                            // The search for a second start marker begins at index 1 because index
                            // 0 now holds the first one. When the character before the found
                            // marker equals the end-before-LRC string, the found character is kept
                            // as part of this frame and the search moves past it.
                            int endPos = procBuff.indexOf(this.protoStrategy.getCommandStartStr(), 1);
                            if (endPos > 0) {
                                if (this.protoStrategy.getCommandEndStrBeforeLrc().equals(procBuff.charAt(endPos - 1) + "")) {
                                    endPos = procBuff.indexOf(this.protoStrategy.getCommandStartStr(), endPos + 1);
                                    if (endPos > 0) {
                                        pending = procBuff.substring(endPos);
                                        procBuff.delete(endPos, procBuff.length());
                                    }
                                } else {
                                    pending = procBuff.substring(endPos);
                                    procBuff.delete(endPos, procBuff.length());
                                }
                            }
                            // For a buffer of junk, one frame and the start of the next, the junk
                            // is dropped, the frame stays and the rest goes to pendingData; with
                            // no later marker pendingData becomes empty.
                            pendingData = pending;
                        }
                        recvData = procBuff.toString();
                    } while (!this.protoStrategy.isRequestValid(recvData));
                    CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(recvData, 1, protocolType), 1));

                    // 收到EOT，结束接收
                    if (this.protoStrategy.checkEOT(recvData)) {
                        if (builder.length() == 0) {
                            msg = "RECEIVED EOT RATHER THAN RESPONSE";
                            break retryLoop;
                        }
                        recvSuccess = true;
                        break retryLoop;
                    }

                    // 检查回应包的格式，对不正确的回应包进行滤包
                    recvData = this.protoStrategy.filterResponse(recvData);
                    // filterResponse runs before the LRC check, so the check sees the filtered
                    // text; on failure a NAK built from a fresh request is sent and the outer
                    // attempt counter advances.
                    if (!this.protoStrategy.checkLRC(recvData)) {
                        sendNAK(request);
                        continue retryLoop;
                    } else if (!hookProgressIfNeeded(recvData)) {
                        builder.append(this.protoStrategy.concatResponse(recvData));
                        // 返回ACK，多包时继续接收
                        sendACK(request);
                        // More packets keep the inner loop going with the same attempt count; the
                        // last packet ends with success.
                        if (!this.protoStrategy.isMultiResponsePackets(recvData)) {
                            // 1. 处理完成
                            recvSuccess = true;
                            break retryLoop;
                        }
                        // 解析完1次/2次的通讯，需要继续解析新的一波数据
                        continue;
                    }
                }
            }
            if (recvSuccess) {
                result.errCode = 0;
                result.body = builder.toString();
            } else {
                result.errCode = ProtoCode.RECV_ERROR;
                result.errMsg = msg;
            }
            // The result is filled before disconnecting, and pendingData is cleared afterwards so
            // leftover bytes do not carry into the next exchange.
            if (shortConnect) {
                commProxy.disconnect();
                connected = false;
            }
            pendingData = "";
            // 2. wait some times
            try {
                // A fixed 300 ms pause after every socket exchange, whether it succeeded or not.
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                CommLog.e(e.getMessage());
            }
            return recvSuccess;
        } else if (serverCommType.equals("http")) {
            // 1. read data
            builder = new StringBuilder();
            // A 1024-byte buffer is reused for each read; bytes are gathered until the header end
            // appears and the body passes isRequestValid.
            response.setReadByBuffer(new byte[1024]);
            String msg = "RECV DATA ERROR";
            while (true) {
                checkTerminated();

                StringBuilder procBuff = new StringBuilder();
                int index = -1;
                String recvData;
                while (true) {
                    checkTerminated();

                    boolean isBufferEmpty = procBuff.length() == 0;
                    sendCancelRequestIfNeeded(isBufferEmpty);

                    int ret = commProxy.read(response);
                    if (ret > 0) {
                        procBuff.append(new String(response.getRecvBuffer(), 0, ret, CommConst.BYTE_TO_STRING_CHARSET));
                        index = procBuff.indexOf(HEADER_END);
                    }
                    try {
                        Thread.sleep(40L);
                    } catch (InterruptedException e) {
                        CommLog.e(e.getMessage());
                    }
                    if (index < 0) {
                        continue;
                    }
                    // The body check starts after the blank line for PJ and at the blank line for
                    // other protocols; index is only updated when data arrives, and the loop has
                    // no time limit of its own.
                    if (protoStrategy.isRequestValid(protocolType == ProtoCfg.ProtocolType.PJ ? procBuff.substring(index + 4) : procBuff.substring(index))) {
                        break;
                    }
                }
                recvData = procBuff.toString();
                CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(recvData, 1, protocolType), 1));

                // 1.2 parse data
                int idx = recvData.indexOf(" ");
                // Success needs "200" right after the first space, which is where an HTTP status
                // line such as "HTTP/1.1 200 OK" puts the status code; any other status gives BAD
                // REQUEST.
                if (idx > 0 && recvData.startsWith("200", idx + 1)) {
                    // The body is taken from after the last blank line in the buffer, skipping
                    // every header line before it.
                    recvData = recvData.substring(recvData.lastIndexOf(HEADER_END) + 4);
                    // A progress packet drops this HTTP message and the outer loop reads a whole
                    // new one into a fresh buffer.
                    if (hookProgressIfNeeded(recvData)) {
                        continue;
                    }
                    builder.append(protoStrategy.concatResponse(recvData));
                    recvSuccess = true;
                } else {
                    msg = "BAD REQUEST";
                }
                if (recvSuccess) {
                    result.errCode = 0;
                    result.body = builder.toString();
                } else {
                    result.errCode = ProtoCode.RECV_ERROR;
                    result.errMsg = msg;
                }
                // 1.3 close connection
                if (shortConnect) {
                    commProxy.disconnect();
                    connected = false;
                }
                pendingData = "";
                return recvSuccess;
            }
        } else if (serverCommType.equals("cable")) {
            return readData(response, result);
        }

        return false;
    }

    //////////////////////串口通信////////////////////////////////
    public final boolean writeData(CommRequest request, ProtoResult result) {
        // A fresh response is created so that the ACK reads in sendLimit and sendNormal do not
        // reuse a response from an earlier read.
        this.currentRequest = request;
        this.currentResponse = CommResponse.createResponse(commProxy.getCommCfg().getType());
        return sendLimit(result);
    }

    /**
     * The caller's response becomes currentResponse, so every cable read fills it; the EOT is read
     * only after the packets succeed.
     */
    public final boolean readData(CommResponse response, ProtoResult result) {
        this.currentResponse = response;

        // 1. 处理可能存在的多包数据
        if (!readMultipleResponse(result)) {
            return false;
        }

        // 2. 处理EOT
        return readEOT(result);
    }

    /**
     * Packets are read until one is not marked multi. A lone non-multi first packet returns its
     * body as readSingleResponse built it; otherwise each body goes through concatResponse and the
     * joined text replaces result.body. Passing the previous packet's multi flag makes
     * readSingleResponse keep later packets raw, so they are joined only here.
     */
    public final boolean readMultipleResponse(ProtoResult result) {
        StringBuilder builder = new StringBuilder();
        boolean isMultiResponse= false;
        while (true) {
            if (!readSingleResponse(result, isMultiResponse)) {
                return false;
            }
            String singleResponse = result.body;
            isMultiResponse = protoStrategy.isMultiResponsePackets(singleResponse);
            if (!isMultiResponse && builder.toString().length() == 0) {
                return true;
            }

            // 多包时拼接各包数据
            builder.append(protoStrategy.concatResponse(singleResponse));
            if (!isMultiResponse) {
                result.body = builder.toString();
                return true;
            }
        }
    }

    public final boolean readSingleResponse(ProtoResult result) {
        return readSingleResponse(result, false);
    }

    /**
     * Up to five attempts, each reading until isRequestValid accepts the buffer. Read sizes start
     * at 1 and double after every read that returns data, capped at 100: 1, 2, 4, 8, 16, 32, 64,
     * 100; curSize carries across attempts. A bad LRC answers NAK and uses an attempt, a progress
     * packet does not, and a good one answers ACK; after five bad frames false is returned with
     * LRC VERIFY ERROR.
     */
    public final boolean readSingleResponse(ProtoResult result, boolean isMultiResponse) {
        int curSize = 1;
        int defaultSize = 100;

        String procBuff = "";
        for (int i = 0; i < 5; ++i) {
            StringBuilder dataBuff = new StringBuilder(procBuff);
            String responseStr;
            do {
                checkTerminated();

                boolean isBufferEmpty = dataBuff.length() == 0;
                if (sendCancelRequestIfNeeded(isBufferEmpty) == CANCEL_SEND_FAILED) {
                    result.errMsg = "SEND CANCEL CMD ERROR";
                    result.errCode = ProtoCode.SEND_ERROR;
                    return false;
                }

                // A new array of the current size is made for each read; computeTimeout(curSize)
                // gives 6 for the first 1-byte read and 25 once the size reaches 100.
                byte[] recvBytes = new byte[curSize];
                int ret = readDataBytes(recvBytes, curSize, computeTimeout(curSize));
                if (ret > 0) {
                    dataBuff.append(new String(recvBytes, 0, ret, CommConst.BYTE_TO_STRING_CHARSET));
                    // 指数收包，倍增收包大小;
                    curSize = curSize << 1;
                    curSize = Math.min(curSize, defaultSize);
                    int beginPos = dataBuff.indexOf(protoStrategy.getCommandStartStr());
                    // When a second start marker follows, the text from it onward is cut off and
                    // kept in procBuff for the next attempt of the outer loop. That way a second
                    // packet arriving in the same read is not lost.
                    if (beginPos >= 0) {
                        // Bytes before the first start marker are dropped.
                        dataBuff.delete(0, beginPos);
                        String pending = "";
                        int endPos = dataBuff.indexOf(protoStrategy.getCommandStartStr(), 1);
                        if (endPos > 0) {
                            if (protoStrategy.getCommandEndStrBeforeLrc().equals(dataBuff.charAt(endPos - 1) + "")) {
                                endPos = dataBuff.indexOf(protoStrategy.getCommandStartStr(), endPos + 1);
                                if (endPos > 0) {
                                    pending = dataBuff.substring(endPos);
                                    dataBuff.delete(endPos, dataBuff.length());
                                }
                            } else {
                                pending = dataBuff.substring(endPos);
                                dataBuff.delete(endPos, dataBuff.length());
                            }
                        }
                        procBuff = pending;
                    }
                }
                responseStr = dataBuff.toString();
            } while (!protoStrategy.isRequestValid(responseStr));
            CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(dataBuff.toString(), 1, protocolType), 1));

            // 可能会在接收数据包的时候收到EOT，直接返回失败
            if (dataBuff.toString().length() == 1 && protoStrategy.checkEOT(dataBuff.toString())) {
                result.errCode = ProtoCode.RECV_ERROR;
                result.errMsg = "RECEIVED EOT RATHER THAN RESPONSE";
                return false;
            }

            // 1.2 检查回应包的格式，对不正确的回应包进行滤包
            if (!protoStrategy.checkLRC(dataBuff.toString())) {
                result.errCode = ProtoCode.RECV_ERROR;
                result.errMsg = "LRC VERIFY ERROR";
                sendNAK(currentRequest);
                continue;
            } else if (hookProgressIfNeeded(dataBuff.toString())){
                // 针对特殊进度指示包，需要突破重试次数限制
                --i;
                continue;
            }

            // 1.3 返回ACK
            sendACK(currentRequest);
            result.errCode = 0;
            // Packets the strategy marks as multi-request, and every packet read after a multi
            // packet, keep their raw text so the caller can join or handle them; others go through
            // concatResponse.
            if (protoStrategy.isMultiRequestPackets(dataBuff.toString()) || isMultiResponse) {
                // 针对二包以上或多包+/二包+, 不进行拼包，由上层直接处理
                result.body = dataBuff.toString();
            } else {
                result.body = protoStrategy.concatResponse(dataBuff.toString());
            }
            return true;
        }

        return false;
    }

    /**
     * Loops until an EOT is read or a step fails. Each pass first calls sendCancelRequestIfNeeded:
     * a send failure gives SEND CANCEL CMD ERROR, and a return of 0 makes it read one more full
     * packet first, ending with false if that read fails. Reads that return no bytes are not
     * counted and the loop simply tries again.
     */
    public final boolean readEOT(ProtoResult result) {
        int times = 0;
        while (true) {
            checkTerminated();

            // 1. 发送cancel
            int ret = sendCancelRequestIfNeeded(true);
            if (ret == CANCEL_SEND_FAILED) {
                result.errMsg = "SEND CANCEL CMD ERROR";
                result.errCode = ProtoCode.SEND_ERROR;
                return false;
            }

            // 2. 读取EOT
            if (ret == 0 && !readSingleResponse(result)) {
                return false;
            }

            // The EOT read asks for one byte more than the EOT length; with a one-character EOT
            // that is 2 bytes and a timeout of computeTimeout(2) = 8.
            int defaultSize = protoStrategy.getEOT().length() + 1;
            byte[] recvBytes = new byte[defaultSize];
            ret = readDataBytes(recvBytes, defaultSize, computeTimeout(defaultSize));
            if (ret > 0) {
                String recvData = new String(recvBytes, 0, ret, CommConst.BYTE_TO_STRING_CHARSET);
                CommLog.d(CommLog.convert2Hex(recvData, 1));
                if (protoStrategy.checkEOT(recvData)) {
                    result.errCode = 0;
                    return true;
                } else if (times > 3) {
                    result.errCode = 0;
                    // 如果没有收到EOT，强制完成解析
                    return false;
                }
                ++times;
                result.errCode = ProtoCode.RECV_EOT_ERROR;
            }
        }
    }

    /**
     * Reuses currentResponse with a new buffer, read length and timeout on every call, so
     * writeData or readData must have set currentResponse first.
     */
    public final int readDataBytes(byte[] recvBytes, int defaultSize, int timeOut) {
        currentResponse.setReadByBuffer(recvBytes, defaultSize);
        currentResponse.setTimeout(timeOut);
        return commProxy.read(currentResponse);
    }

    /**
     * Data longer than CMD_LENGTH_LIMIT is written in chunks and one ACK is awaited for the whole
     * batch; shorter data goes to sendNormal.
     */
    public final boolean sendLimit(ProtoResult result) {
        String fullStr = currentRequest.getData();
        if (fullStr.length() > ProtoConst.CMD_LENGTH_LIMIT) {
            // times is the chunk count rounded up: with a limit L and data of length 2L + 5, times
            // is 3 and the chunks are L, L and the last 5 characters, since the last chunk takes
            // the rest.
            int times = fullStr.length() / ProtoConst.CMD_LENGTH_LIMIT;
            if (fullStr.length() % ProtoConst.CMD_LENGTH_LIMIT != 0) {
                ++times;
            }
            // Up to four rounds; a NAK resends every chunk, and anything else stops the rounds
            // with SEND DATA ERROR.
            for (int i = 0; i <= 3; ++i) {
                // 1. process data
                int curLen = 0;
                for (int j = 0; j < times; ++j) {
                    String subStr = j == times - 1 ? fullStr.substring(curLen) : fullStr.substring(curLen, curLen +
                            ProtoConst.CMD_LENGTH_LIMIT);
                    checkTerminated();

                    int ret = sendCmd(subStr);
                    if (ret < 0) {
                        result.errMsg = "SEND DATA ERROR";
                        result.errCode = ProtoCode.SEND_ERROR;
                        return false;
                    }
                    // sendCmd writes each chunk into currentRequest, so afterwards it holds only
                    // the last chunk, and that is the request later ACK and NAK sends receive.
                    curLen += ProtoConst.CMD_LENGTH_LIMIT;
                }
                // 2. wait for ack
                String ack = "";
                byte[] recvBytes = new byte[2];
                long currentTime = System.currentTimeMillis();
                while (true) {
                    checkTerminated();

                    // 一直循环，直到 ACK_TIME_OUT
                    int ret = readDataBytes(recvBytes, 1, ACK_READ_TIMEOUT);
                    if (ret == 1) {
                        ack = new String(recvBytes, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                        break;
                    } else if (TimeUtils.isTimeout(currentTime, 4000)) {
                        break;
                    }
                }
                CommLog.d(CommLog.convert2Hex(ack, 1));
                if (protoStrategy.isACK(ack)) {
                    return true;
                } else if (!protoStrategy.isNAK(ack)) {
                    break;
                }
            }

            result.errMsg = "SEND DATA ERROR";
            result.errCode = ProtoCode.SEND_ERROR;
            return false;
        }
        return sendNormal(fullStr, result);
    }

    /**
     * Writes the data whole and waits for a one-byte reply, up to four sends: a NAK resends, an
     * ACK returns true, and anything else ends with SEND DATA ERROR. A write failure puts the
     * proxy's return code in the message.
     */
    public final boolean sendNormal(String data, ProtoResult result) {
        for (int i = 0; i <= 3; ++i) {
            String ack = "";
            byte[] recvBytes = new byte[2];
            checkTerminated();

            int ret = sendCmd(data);
            if (ret < 0) {
                result.errMsg = "SEND DATA ERROR, RET = " + ret;
                result.errCode = ProtoCode.SEND_ERROR;
                return false;
            }

            long currentTime = System.currentTimeMillis();
            while (true) {
                checkTerminated();

                // ack keeps the last byte read, so the loop ends on the first ACK or NAK byte, or
                // after 8000 with whatever byte came last.
                ret = readDataBytes(recvBytes, 1, BYTE_READ_TIMEOUT);
                if (ret == 1) {
                    ack = new String(recvBytes, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                }

                if (protoStrategy.isACK(ack) || protoStrategy.isNAK(ack) || TimeUtils.isTimeout(currentTime, 8000)) {
                    break;
                }
            }

            CommLog.d(CommLog.convert2Hex(ack, 1));
            if (protoStrategy.isACK(ack)) {
                return true;
            } else if (!protoStrategy.isNAK(ack)) {
                break;
            }
        }

        result.errMsg = "SEND DATA ERROR";
        result.errCode = ProtoCode.SEND_ERROR;
        return false;
    }

    /**
     * Replaces the data of the shared currentRequest and writes it, passing back the proxy's
     * return value, which callers here treat as failure when negative.
     */
    public final int sendCmd(String cmdStr) {
        currentRequest.setData(cmdStr);
        return commProxy.write(currentRequest);
    }

}
