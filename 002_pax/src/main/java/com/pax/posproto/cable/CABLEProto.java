package com.pax.posproto.cable;

import android.support.annotation.Keep;

import com.pax.poscomm.base.proxy.BaseProxy;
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
import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.entity.ProtoResult;
import com.pax.posproto.filter.ProtoFilter;
import com.pax.posproto.strategy.StrategyFactory;
import com.pax.posproto.utils.ProtoCommUtils;

@Keep
public class CABLEProto extends ProtoProcessor {

    private static final int TIMEOUT_S = 800;
    private static final int TIMEOUT_L = 1000;

    private CommRequest request;
    private CommResponse response;


    private boolean writeData(CommRequest request, ProtoResult result) {
        this.request = request;
        response = CommResponse.createResponse(commProxy.getCommCfg().getType());
        return sendLimit(result);
    }

    private boolean readData(CommResponse response, ProtoResult result) {
        this.response = response;

        if (!readMultipleResponse(result)) {
            return false;
        }
        return readEOT(result);
    }

    private boolean readMultipleResponse(ProtoResult result) {
        StringBuilder mergeResponseBuilder = new StringBuilder("");
        boolean hasMultiResponse = false;
        boolean hasRetried=false;

        while(readSingleResponse(result, hasRetried)){

            String singleResponse = result.body;

            hasMultiResponse = protoStrategy.isMultiResponsePackets(singleResponse);
            hasRetried=hasMultiResponse;

            //单包
            if (!hasMultiResponse && mergeResponseBuilder.toString().length() == 0) {
                return true;
            }

            //多包impl
            mergeResponseBuilder.append(protoStrategy.concatResponse(singleResponse));

            if(!hasMultiResponse){
                result.body=String.valueOf(mergeResponseBuilder);
                StringBuilder mergePackets=new StringBuilder();
                mergePackets.append("0").append(ProtoConst.S_FS).append(mergeResponseBuilder).append(ProtoConst.S_ETX);
                String lrc=String.valueOf(ProtoCommUtils.lrc(mergePackets.toString()));
                mergePackets.append(lrc);
                CommLog.d(CommLog.convert2Hex(ProtoFilter.filterSensitiveInfo(ProtoConst.S_STX+mergePackets,1,protocolType),1));

                return true;
            }
        }


        return false;
    }

    private boolean readSingleResponse(ProtoResult result){
        return readSingleResponse(result, false);
    }

    private boolean readSingleResponse(ProtoResult result, boolean hasMultiResponse){
        StringBuilder response = null;
        int len = 1;
        int maxLen = 100;
        String nextPacket = "";   //粘包中下个包的内容

        for (int i = 0; i < 5; i++) {
            response = new StringBuilder(nextPacket);
            do {
                checkTerminated();

                if (sendCancelRequestIfNeeded(response.length() == 0) == CANCEL_SEND_FAILED) {
                    result.errMsg = "SEND CANCEL CMD ERROR";
                    result.errCode = ProtoCode.SEND_ERROR;
                    return false;
                }

                byte[] recvBytes = new byte[len];
                int actLen;
                if ((actLen = readDataBytes(recvBytes, len, computeTimeout(len))) > 0) {
                    response.append(new String(recvBytes, 0, actLen, CommConst.BYTE_TO_STRING_CHARSET));

                    len = Math.min(len << 1, maxLen);

                    int headIndex = response.indexOf(protoStrategy.getCommandStartStr());

                    if(headIndex >= 0){
                        //丢弃起始符前不属于任何包的字节
                        response.delete(0, headIndex);
                        int secondStartIndex = response.indexOf(protoStrategy.getCommandStartStr(), 1);

                        if(secondStartIndex > 0){
                            //起始符前一个字符是结束符
                            if(protoStrategy.getCommandEndStrBeforeLrc().equals(response.charAt(secondStartIndex-1)+"")){
                                //粘包
                                int nextIndex = response.indexOf(protoStrategy.getCommandStartStr(), secondStartIndex + 1);
                                if(nextIndex > 0){
                                    nextPacket = response.substring(nextIndex);
                                    response.delete(nextIndex, response.length());
                                }else{
                                    nextPacket = "";
                                }
                            }else{  //起始符前一个字符不是结束符
                                nextPacket = response.substring(secondStartIndex);
                                response.delete(secondStartIndex, response.length());
                            }
                        }else{
                            nextPacket = "";
                        }
                    }
                }
            } while (!protoStrategy.isRequestValid(response.toString()));

            CommLog.d("Receive length =" + response.toString().length());
            if (response.toString().length() == 1 && protoStrategy.checkEOT(response.toString())) {
                result.errCode = ProtoCode.RECV_ERROR;
                result.errMsg = "RECEIVED EOT RATHER THAN RESPONSE";
                CommLog.d(CommLog.convert2Hex(response.toString(), 1));
                return false;
            } else if (!protoStrategy.checkLRC(response.toString())) {
                result.errCode = ProtoCode.RECV_ERROR;
                result.errMsg = "LRC VERIFY ERROR";
                sendNAK(request);
                CommLog.d(CommLog.convert2Hex(response.toString(), 1));
            } else if (hookProgressIfNeeded(response.toString())) {
                i--;
                continue;
            } else {
                sendACK(request);

                result.errCode = 0;
                if(protoStrategy.isMultiRequestPackets(response.toString()) || hasMultiResponse){
                    result.body = response.toString();
                }else{
                    result.body = protoStrategy.concatResponse(response.toString());
                }
                return true;
            }
        }
        return false;
    }


    private boolean readEOT(ProtoResult result) {
        int readCnt = 0;
        do {
            checkTerminated();

            int ret;
            if ((ret = sendCancelRequestIfNeeded(true)) == CANCEL_SEND_FAILED) {
                result.errMsg = "SEND CANCEL CMD ERROR";
                result.errCode = ProtoCode.SEND_ERROR;
                return false;
            }

            if (ret == 0) {
                if (!readSingleResponse(result)) {
                    return false;
                }
            }

            int len;
            byte[] recvBytes = new byte[len = protoStrategy.getEOT().length() + 1];
            if ((ret = readDataBytes(recvBytes, len, computeTimeout(len))) > 0) {
                String recvData = new String(recvBytes, 0, ret, CommConst.BYTE_TO_STRING_CHARSET);
                CommLog.d(CommLog.convert2Hex(recvData, 1));

                if (protoStrategy.checkEOT(recvData)) {
                    result.errCode = 0;
                    return true;
                }
                if (readCnt > 3) {
                    result.errCode = ProtoCode.RECV_EOT_ERROR;
                    return false;
                }

                readCnt++;
                result.errCode = ProtoCode.RECV_EOT_ERROR;
            }
        } while (true);
    }

    /**
     * read data bytes
     *
     * @param recvBytes bytes buffer
     * @param len       want read length
     * @param timeOut   timeout
     * @return actual read length
     */
    private int readDataBytes(byte[] recvBytes, int len, int timeOut) {
        response.setReadByBuffer(recvBytes, len);
        response.setTimeout(timeOut);
        return commProxy.read(response);
    }

    private boolean sendLimit(ProtoResult result) {
        String data = request.getData();
        if (data.length() > ProtoConst.CMD_LENGTH_LIMIT) {
            int count = data.length() / ProtoConst.CMD_LENGTH_LIMIT;
            if (data.length() % ProtoConst.CMD_LENGTH_LIMIT != 0) {
                ++count;
            }

            for (int j = 0; j <= 3; j++) {
                int beginIndex = 0;
                for (int i = 0; i < count; i++) {
                    String chunk;
                    if (i == count - 1) {
                        chunk = data.substring(beginIndex);
                    } else {
                        chunk = data.substring(beginIndex, beginIndex + ProtoConst.CMD_LENGTH_LIMIT);
                    }

                    beginIndex += ProtoConst.CMD_LENGTH_LIMIT;

                    checkTerminated();
                    int ret;
                    if ((ret = sendCmd(chunk)) < 0) {
                        result.errMsg = "SEND DATA ERROR";
                        result.errCode = ProtoCode.SEND_ERROR;
                        return false;
                    }
                }

                byte[] recvBytes = new byte[2];


                long start = System.currentTimeMillis();
                String recvData = "";
                do {
                    checkTerminated();
                    if (readDataBytes(recvBytes, 1, TIMEOUT_L) == 1) {
                        recvData = new String(recvBytes, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                        break;
                    }

                } while (!TimeUtils.isTimeout(start, 4 * 1000));
                CommLog.d(CommLog.convert2Hex(recvData, 1));

                if (protoStrategy.isACK(recvData)) {
                    return true;
                } else if (!protoStrategy.isNAK(recvData)) {
                    break;
                }
            }
            result.errMsg = "SEND DATA ERROR";
            result.errCode = ProtoCode.SEND_ERROR;
            return false;
        } else {
            return sendNormal(data, result);
        }
    }

    private boolean sendNormal(String cmd, ProtoResult result) {
        for (int i = 0; i <= 3; i++) {
            byte[] recvBytes = new byte[2];
            int ret;

            checkTerminated();
            if ((ret = sendCmd(cmd)) < 0) {
                result.errMsg = "SEND DATA ERROR, RET = " + ret;
                result.errCode = ProtoCode.SEND_ERROR;
                return false;
            }

            long start = System.currentTimeMillis();
            String recvData = "";
            do {
                checkTerminated();
                if (readDataBytes(recvBytes, 1, TIMEOUT_S) == 1) {
                    recvData = new String(recvBytes, 0, 1, CommConst.BYTE_TO_STRING_CHARSET);
                }
            } while (!(protoStrategy.isACK(recvData) || protoStrategy.isNAK(recvData) || TimeUtils.isTimeout(start, 8 * 1000)));
            CommLog.d(CommLog.convert2Hex(recvData, 1));

            if (protoStrategy.isACK(recvData)) {
                return true;
            } else if (!protoStrategy.isNAK(recvData)) {
                break;
            }
        }
        result.errMsg = "SEND DATA ERROR";
        result.errCode = ProtoCode.SEND_ERROR;
        return false;
    }

    private int sendCmd(String data) {
        request.setData(data);
        return commProxy.write(request);
    }

    public static int computeTimeout(int recvLen) {
        int divisor = (133 - recvLen) / 33;
        return 25 / divisor;
    }

    @Override
    public synchronized void init(ProtoCfg protoCfg, ProtoCallback callback) {
        super.init(protoCfg, callback);
        protoStrategy = StrategyFactory.getStrategy(protocolType, "cable");
    }

    @Override
    public boolean connect(ProtoResult result) {
        int ret;
        if ((ret = commProxy.connect()) < 0) {
            if (ret == BaseProxy.NOT_SUPPORT) {
                String type = commProxy.getCommCfg().getType();
                result.errCode = ProtoCode.NOT_SUPPORT;
                result.errMsg = "Machine not support " + type.toUpperCase();
            } else {
                result.errCode = ProtoCode.CONNECT_ERROR;
                result.errMsg = ErrorHandler.optMsg(ret, "CONNECT ERROR");
            }
        }

        return result.isSuccess();
    }

    @Override
    public boolean sendRequest(CommRequest request, ProtoResult result) {
        return writeData(request, result);
    }

    @Override
    public boolean readResponse(CommResponse response, ProtoResult result) {
        return readData(response, result);
    }
}
