package com.pax.posproto.strategy;

import com.pax.log.PaxLog;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;
import com.pax.posproto.base.BaseUnpacker;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.utils.PaxStringUtil;
import com.pax.posproto.utils.ProtoCommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ClassicStrategy implements IProtoStrategy {

    public File file;
    public FileInputStream inputStream;

    @Override
    public String preProcessCmd(int position, String cmd, int cmdListSize) {
        String sendCmd = null;
        try {
            String cmdType = ProtoCommUtils.getRequestCmdType(cmd, ProtoCfg.ProtocolType.CLASSIC);
            String fileName = "";

            if (cmdType.equals("A18")) {
                fileName = BaseUnpacker.elementAt(cmd, "\u001C", 3, 1);
                if (file == null) {
                    file = new File(fileName);
                }

                if (inputStream == null) {
                    inputStream = new FileInputStream(file);
                }

                byte[] bytes = new byte[3000];
                Arrays.fill(bytes, 0, 3000, (byte) 0);
                int bytesRead = inputStream.read(bytes, 0, 3000);
                String replaceCmd = PaxStringUtil.replace(cmd,
                        fileName,
                        BASE64Encoder.encode(bytes,0,bytesRead));
                replaceCmd = replaceCmd.substring(1, replaceCmd.length()-1);
                char lrc = ProtoCommUtils.lrc(replaceCmd);
                sendCmd = '\u0002' + replaceCmd + lrc;
            } else if(cmdType.length() != 0)
                sendCmd = cmd;
        } catch (Exception e) {
            PaxLog.ttf(e);
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                    file = null;
                } catch (IOException e1) {
                    PaxLog.t(e1);
                }
            }
        } finally {
            if (position == cmdListSize-1) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                        file = null;
                    } catch (IOException e) {
                        PaxLog.t(e);
                    }
                }
            }
        }
        return sendCmd;
    }

    @Override
    public String getACK() {
        return "\u0006";
    }

    @Override
    public String getNAK() {
        return "\u0015";
    }

    @Override
    public String getEOT() {
        return "\u0004";
    }

    @Override
    public boolean checkLRC(String cmdMsg) {
        if (!ProtoCommUtils.checkLrc(cmdMsg)) {
            CommLog.v("LRC VERIFY ERROR");
            return false;
        }
        return true;
    }

    @Override
    public boolean isACK(String message) {
        return "\u0006".contentEquals(message);
    }

    @Override
    public boolean isNAK(String message) {
        return "\u0015".contentEquals(message);
    }

    @Override
    public boolean isRequestValid(String cmdMsg) {
        return ProtoCommUtils.isRequestValid(cmdMsg);
    }

    @Override
    public boolean checkShortConnect(String cmdMsg) {
        String continueStatus = ProtoCommUtils.getCmdStatusIfHas(cmdMsg);
        return !isMultiRequestPackets(continueStatus);
    }

    @Override
    public boolean checkEOT(String cmdMsg) {
        return cmdMsg.startsWith("\u0004");
    }

    @Override
    public String filterResponse(String cmdMsg) {
        if (StringUtils.count(cmdMsg, "\u0002") >=2 && cmdMsg.lastIndexOf("\u0002")!=cmdMsg.indexOf("\u0003")+1) {
            cmdMsg = cmdMsg.substring(0, cmdMsg.lastIndexOf("\u0002"));
            CommLog.d("Filter message = " + CommLog.getHexString(cmdMsg));
        }

        return cmdMsg;
    }

    @Override
    public String concatResponse(String response) {
        if (response.startsWith("\u0002"))
            return ProtoCommUtils.formatCmdWithoutSTXAndETX(response);
        return response;
    }

    @Override
    public String getCmdStatus(String cmdMsg) {
        return ProtoCommUtils.getCmdStatusIfHas(cmdMsg);
    }

    @Override
    public boolean isMultiRequestPackets(String cmd) {
        return ProtoCommUtils.isMultiRequestPackets(cmd);
    }

    @Override
    public boolean isMultiResponsePackets(String cmd) {
        return  ProtoCommUtils.isMultiResponsePackets(cmd);
    }

    @Override
    public String packCancelCmd() {
        return  ProtoCommUtils.packCancelCmd();
    }

    @Override
    public final String getProgress(final String reply) {
        String responseCmdType = ProtoCommUtils.getResponseCmdType(reply,
                ProtoCfg.ProtocolType.CLASSIC);
        if ("A35".contentEquals(responseCmdType)) {
            return ProtoCommUtils.formatCmdWithoutSTXAndETX(reply);
        } else {
            return "";
        }
    }

    @Override
    public final String getReportStatus(final String progress) {
        return progress.split("\u001C")[4];
    }

    @Override
    public String getCommandStartStr() {
        return "\u0002";
    }

    @Override
    public String getCommandEndStrBeforeLrc() {
        return "\u0003";
    }
}
