/*
 * Adapts JSON command handling to HTTP: commands and responses pass through unchanged as single
 * packets, and any non-empty response counts as valid. For upload commands it streams a local file
 * across a command list. The caller invokes preProcessCmd once per command with its index. Each
 * call reads the next chunk from a stream held in the fields, and the call for the last index
 * closes that stream. Cancel requests come from the JSON cancel packer in the parent strategy.
 */
package com.pax.posproto.http;

import com.pax.log.PaxLog;
import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.strategy.generate.JsonStrategy;
import com.pax.posproto.utils.PJUtils;
import com.pax.posproto.utils.PaxStringUtil;
import com.pax.posproto.utils.ProtoCommUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class HTTPJsonProtoStrategy extends JsonStrategy {
    /**
     * Kept between preProcessCmd calls so each command in one list reads onward from where the
     * previous one stopped.
     */
    public File uploadFile;
    public FileInputStream uploadStream;

    // For UploadResourceFile, replaces the file path in the request with the next base64 chunk of the file.
    // Returns null on an empty command type or on any error.
    @Override
    public String preProcessCmd(int cmdIndex, String jsonCmdStr, int cmdListLen) {
        String newCmd = jsonCmdStr;
        try {
            String cmdName = ProtoCommUtils
                    .getRequestCmdType(jsonCmdStr, ProtoCfg.ProtocolType.PJ);
            if (cmdName.equals("UploadResourceFile")) {
                String filePathStr = PJUtils.getJsonContent(jsonCmdStr, "data");
                if (filePathStr != null) {
                    // Only the first upload command of a list opens the file; later commands reuse
                    // the open stream, even if their path differs.
                    if (uploadFile == null) {
                        uploadFile = new File(filePathStr);
                    }
                    if (uploadStream == null) {
                        uploadStream = new FileInputStream(uploadFile);
                    }
                    // 3000 is a multiple of 3, so each full chunk encodes to exactly 4000 base64
                    // characters with no padding, and concatenated chunks stay decodable.
                    int readLen = 3000;
                    byte[] chunk = new byte[readLen];
                    Arrays.fill(chunk, 0, readLen, (byte) 0);
                    // The final read may return fewer than 3000 bytes; only the `len` bytes
                    // actually read are encoded.
                    int len = uploadStream.read(chunk, 0, readLen);
                    String chunkBase64 = BASE64Encoder.encode(chunk, 0, len);
                    // Every occurrence of the path text in the command is replaced by the chunk,
                    // not just the "data" field.
                    newCmd = PaxStringUtil.replace(jsonCmdStr, filePathStr, chunkBase64);
                }
            } else if (cmdName.length() == 0) {
                return null;
            }
        } catch (Exception e) {
            PaxLog.ttf(e);
            newCmd = null;
            if (uploadStream != null) {
                try {
                    uploadStream.close();
                    uploadStream = null;
                    uploadFile = null;
                } catch (IOException e1) {
                    PaxLog.t(e1);
                }
            }
        } finally {
            // Runs even after an error, so the last command of the list always closes and drops the
            // file and stream for the next batch.
            if (cmdIndex == cmdListLen - 1) {
                if (uploadStream != null) {
                    try {
                        uploadStream.close();
                    } catch (IOException e) {
                        PaxLog.t(e);
                    }
                }
                uploadStream = null;
                uploadFile = null;
            }
        }
        return newCmd;
    }

    @Override
    public String getJsonCmd(String cmd) {
        return cmd;
    }

    @Override
    public String concatResponse(String rsp) {
        return rsp;
    }

    @Override
    public boolean isMultiRequestPackets(String cmd) {
        return false;
    }

    @Override
    public boolean isMultiResponsePackets(String rsp) {
        return false;
    }

    @Override
    public boolean isRequestValid(String request) {
        return request != null && request.length() != 0;
    }

    @Override
    public String packCancelCmd() {
        return super.packCancelJsonCmd();
    }
}
