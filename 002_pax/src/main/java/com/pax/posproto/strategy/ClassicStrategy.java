/*
 * Adapts commands for the classic STX/ETX/LRC framing and reads back its replies. preProcessCmd is
 * called once per command in a list, and the file and stream fields carry state between those
 * calls. That lets successive "A18" commands send successive chunks of one file, and the stream is
 * released after the last position. The other methods frame, check and unwrap messages by
 * delegating to ProtoCommUtils and the ProtoConst control strings.
 */
package com.pax.posproto.strategy;

import com.pax.log.PaxLog;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.poscomm.utils.StringUtils;
import com.pax.posproto.base.BaseUnpacker;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.utils.PaxStringUtil;
import com.pax.posproto.utils.ProtoCommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ClassicStrategy implements IProtoStrategy {

    /**
     * Opened lazily by the first "A18" command and kept across calls; reset to null whenever the
     * stream is closed, so the next "A18" opens the file again.
     */
    public File file;
    /**
     * Open stream whose read position advances by one chunk per "A18" call; owned by this
     * instance.
     */
    public FileInputStream inputStream;

    @Override
    public String preProcessCmd(int position, String cmd, int cmdListSize) {
        String sendCmd = null;
        try {
            String cmdType = ProtoCommUtils.getRequestCmdType(cmd, ProtoCfg.ProtocolType.CLASSIC);
            String fileName = "";

            if (cmdType.equals("A18")) {
                // The field taken from the command is used both as the path to read and as the
                // text that is later replaced by the encoded data.
                fileName = BaseUnpacker.elementAt(cmd, ProtoConst.S_FS, 3, 1);
                if (file == null) {
                    file = new File(fileName);
                }

                if (inputStream == null) {
                    inputStream = new FileInputStream(file);
                }

                // Chunk size is 3000 bytes, so a 7000-byte file needs three "A18" calls: 3000,
                // 3000 and 1000 bytes.
                byte[] bytes = new byte[3000];
                Arrays.fill(bytes, 0, 3000, (byte) 0);
                int bytesRead = inputStream.read(bytes, 0, 3000);
                // Only the bytesRead bytes are encoded, so a short final chunk sends no trailing
                // zero padding.
                String replaceCmd = PaxStringUtil.replace(cmd,
                        fileName,
                        BASE64Encoder.encode(bytes,0,bytesRead));
                // Drops the first and last characters so the frame can be rebuilt with a new STX
                // and a new LRC computed over the changed content.
                replaceCmd = replaceCmd.substring(1, replaceCmd.length()-1);
                char lrc = ProtoCommUtils.lrc(replaceCmd);
                sendCmd = ProtoConst.CH_STX + replaceCmd + lrc;
            } else if(cmdType.length() != 0)
                sendCmd = cmd;
        } catch (Exception e) {
            PaxLog.ttf(e);
            // After a failure the stream is closed and both fields are cleared, so a later call
            // starts reading the file from its beginning.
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
            // Cleanup runs only for the final command (for example position 2 of 3), whether or
            // not it succeeded, so one instance can be reused for a new command list.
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
        return ProtoConst.S_ACK;
    }

    @Override
    public String getNAK() {
        return ProtoConst.S_NAK;
    }

    @Override
    public String getEOT() {
        return ProtoConst.S_EOT;
    }

    @Override
    public boolean checkLRC(String cmdMsg) {
        // Logs the failure before reporting it, which is the only difference from calling
        // ProtoCommUtils directly.
        if (!ProtoCommUtils.checkLrc(cmdMsg)) {
            CommLog.v("LRC VERIFY ERROR");
            return false;
        }
        return true;
    }

    @Override
    public boolean isACK(String message) {
        return ProtoConst.S_ACK.contentEquals(message);
    }

    @Override
    public boolean isNAK(String message) {
        return ProtoConst.S_NAK.contentEquals(message);
    }

    @Override
    public boolean isRequestValid(String cmdMsg) {
        return ProtoCommUtils.isRequestValid(cmdMsg);
    }

    @Override
    public boolean checkShortConnect(String cmdMsg) {
        String continueStatus = ProtoCommUtils.getCmdStatusIfHas(cmdMsg);
        // A reply counts as a short connection exactly when its status does not mark further
        // request packets.
        return !isMultiRequestPackets(continueStatus);
    }

    @Override
    public boolean checkEOT(String cmdMsg) {
        return cmdMsg.startsWith(ProtoConst.S_EOT);
    }

    @Override
    public String filterResponse(String cmdMsg) {
        // Truncates at the last STX only when at least two STX are present and that STX is not
        // directly after the first ETX. For STX,'A',ETX,L,STX,'B', the first ETX is at 2 and the
        // last STX at 4 rather than 3, so only STX,'A',ETX,L is kept.
        if (StringUtils.count(cmdMsg, ProtoConst.S_STX) >=2 && cmdMsg.lastIndexOf(ProtoConst.S_STX)!=cmdMsg.indexOf(ProtoConst.S_ETX)+1) {
            cmdMsg = cmdMsg.substring(0, cmdMsg.lastIndexOf(ProtoConst.S_STX));
            CommLog.d("Filter message = " + CommLog.getHexString(cmdMsg));
        }

        return cmdMsg;
    }

    @Override
    public String concatResponse(String response) {
        // Only framed replies are unwrapped; anything else is passed through as is.
        if (response.startsWith(ProtoConst.S_STX))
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
        // Replies of any other type yield "", which callers can use as a "no progress" result.
        if (ProtoConst.Cmd.REPORT_STATUS.contentEquals(responseCmdType)) {
            return ProtoCommUtils.formatCmdWithoutSTXAndETX(reply);
        } else {
            return "";
        }
    }

    @Override
    public final String getReportStatus(final String progress) {
        // Returns the fifth FS-separated field; a progress string with fewer fields throws
        // ArrayIndexOutOfBoundsException.
        return progress.split(ProtoConst.S_FS)[4];
    }

    @Override
    public String getCommandStartStr() {
        // Overrides the interface default of null, since classic frames do have start and end
        // markers.
        return ProtoConst.S_STX;
    }

    @Override
    public String getCommandEndStrBeforeLrc() {
        return ProtoConst.S_ETX;
    }
}
