package com.pax.posproto.cable;

import com.pax.log.PaxLog;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.utils.PJUtils;
import com.pax.posproto.utils.PaxStringUtil;
import com.pax.posproto.utils.ProtoCommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class CABLEJsonProtoStrategy extends JsonStrategy {
    public File file;
    public FileInputStream fileStream;

    @Override
    public String preProcessCmd(int index, String pktSegment, int total){
        String base64Str=null;


        try{
            String cmd = ProtoCommUtils.getRequestCmdType(pktSegment, ProtoCfg.ProtocolType.PJ);
            if (cmd.equals("UploadResourceFile")){
                String  filePath = PJUtils.getJsonContent(pktSegment, "data");
                if (filePath != null){
                    //文件流在各分包之间保持打开，每包读取下一段3000字节
                    if (file == null){
                        file = new File(filePath);
                    }

                    if (fileStream == null){
                        fileStream = new FileInputStream(file);
                    }
                    int length=3000;

                    byte[] inBuffer = new byte[length];
                    Arrays.fill(inBuffer, 0, length, (byte) 0);

                    int bytesRead = fileStream.read(inBuffer, 0, length);
                    base64Str = BASE64Encoder.encode(inBuffer, 0, bytesRead);
                    pktSegment = PaxStringUtil.replace(pktSegment, filePath, base64Str);
                }
            } else if (cmd.length() == 0) {
                return null;
            }
        }catch (Exception e){
            PaxLog.ttf(e);
            if (fileStream != null){
                try {
                    fileStream.close();
                    fileStream = null;
                    file = null;
                } catch (IOException ioe) {
                    PaxLog.t(ioe);
                }
            }
            pktSegment = null;
        }finally {
            if (index == total-1){
                if (fileStream != null){
                    try {
                        fileStream.close();
                    } catch (IOException ioe) {
                        PaxLog.t(ioe);
                    }
                }
                fileStream = null;
                file = null;
            }
        }

        if (pktSegment == null){
            return null;
        }

        String more = "";
        if (index == total-1){
            more += "0";
        }else{
            more += "1";
        }

        return getPJHeader().packPJHead(pktSegment, index, more, true);
    }

    @Override
    public boolean checkLRC(String cmdMsg){

        if (!ProtoCommUtils.checkLrc(cmdMsg)) {
            CommLog.v("LRC VERIFY ERROR");
            return false;
        }
        return true;
    }

    @Override
    public boolean isRequestValid(String response) {
        response = stripFrame(response);
        return super.isRequestValid(response);
    }

    @Override
    public String getProgress(String responseStr) {
        responseStr = stripFrame(responseStr);
        return super.getProgress(responseStr);
    }

    @Override
    public boolean isMultiRequestPackets(String cmd) {
        cmd = stripFrame(cmd);
        return super.isMultiRequestPackets(cmd);
    }

    @Override
    public boolean isMultiResponsePackets(String cmd) {
        cmd = stripFrame(cmd);
        return super.isMultiResponsePackets(cmd);
    }

    @Override
    public String concatResponse(String response) {
        response = stripFrame(response);
        return super.concatResponse(response);
    }

    @Override
    public String packCancelCmd(){
        String jsonStr = packCancelJsonCmd();
        return getPJHeader().packPJHead(jsonStr, 0, "0", true);
    }

    @Override
    public String getJsonCmd(String packageRequest){
        packageRequest = stripFrame(packageRequest);
        return super.getJsonCmd(packageRequest);
    }

    @Override
    public String getCommandStartStr() {
        return ProtoConst.S_STX;
    }


    @Override
    public String getCommandEndStrBeforeLrc() {
        return "}";
    }

    public final String stripFrame(String frame) {
        if (frame.length() > 2) {
            frame = frame.substring(1, frame.length() - 1);
        }
        return frame;
    }
}
