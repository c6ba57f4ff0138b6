/*
 * Static helpers for building and inspecting framed POS protocol messages; they hold no state.
 * Their jobs are: loading a processor class by protocol name, mapping comm types to protocol
 * names, computing and checking an XOR check character, reading a status field and the command
 * type from framed text, and handing report-status parsing to the strategy picked for a ProtoCfg.
 * The command-type readers branch on ProtoCfg.ProtocolType. CLASSIC text is read at fixed
 * character offsets, while PJ text has a PJHeader-sized prefix removed and is parsed as JSON.
 */
package com.pax.posproto.utils;

import android.support.annotation.Keep;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.utils.ClassUtils;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.base.IProtoProcessor;
import com.pax.posproto.config.ProtoCfg;
import com.pax.posproto.strategy.StrategyFactory;
import com.pax.posproto.strategy.generate.PJHeader;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public abstract class ProtoCommUtils {

    /**
     * Derives both a package segment and a class name from the lowercased protoType, so "socket"
     * yields a name ending in socket.SOCKETProto. That name is instantiated through
     * ClassUtils.getClassInstance. The cast is unchecked, so a mismatched T only fails where the
     * result is used.
     */
    public static <T extends IProtoProcessor> T getProto(String protoType) {
        protoType = protoType.toLowerCase();
        String tmp = protoType + ".";
        String className = protoType.toUpperCase() + "Proto";
        return (T) ClassUtils.getClassInstance("" + tmp + className);
    }

    /**
     * Exact, case-sensitive match; "SSL" gives "socket" and "UART" gives "cable". Unknown types
     * give "", which ProtoUtils.convertProtoType treats as the signal to try further types.
     */
    public static String convertCommProtoType(String commType) {
        String protoType = "";
        if ("TCP".equals(commType) || "SSL".equals(commType)) {
            protoType = "socket";
        } else if ("HTTP".equals(commType) || "HTTPS".equals(commType)) {
            protoType = "http";
        } else if ("UART".equals(commType)) {
            protoType = "cable";
        } else if ("CUSTOM".equals(commType)) {
            protoType = "custom";
        }
        return protoType;
    }

    /**
     * Builds the cancel command as fixed framing text followed by the check character computed by
     * lrc over a fixed body.
     */
    public static String packCancelCmd() {
        StringBuilder request = new StringBuilder();

        char ch = lrc("");

        request.append("").append("").append(ch);

        return request.toString();
    }

    /**
     * Encodes with CommConst.SEND_BYTE_TO_STRING_CHARSET and returns the XOR byte as a char
     * between 0 and 255.
     */
    public static char lrc(String s) {
        byte[] b = s.getBytes(CommConst.SEND_BYTE_TO_STRING_CHARSET);
        return (char) (lrc(b, 0, b.length) & 0xff);
    }

    /**
     * XORs nSize bytes starting at nStartIdx; for example, 0x31, 0x32, 0x33 gives 0x30. The range
     * must lie inside the array.
     */
    public static byte lrc(byte bytes[], int nStartIdx, int nSize) {
        byte nSum = 0;
        for (int i = nStartIdx; i < nStartIdx + nSize; i++) {
            nSum ^= bytes[i] & 0xff;
        }
        return nSum;
    }

    /**
     * Checks that the last character of the buffer is the LRC of its body.
     */
    public static boolean checkLrc(String sBuf) {
        // Needs at least a first character, a body of one or more characters, and the check
        // character. The body excludes the first and last characters and is encoded with
        // BYTE_TO_STRING_CHARSET rather than the send charset.
        if (sBuf.length() < 3) {
            return false;
        }
        String sTmp = null;
        try {
            sTmp = sBuf.substring(1, sBuf.length() - 1);
        } catch (StringIndexOutOfBoundsException e) {
            CommLog.exceptionLog(e);
            return false;
        }

        byte[] b = sTmp.getBytes(CommConst.BYTE_TO_STRING_CHARSET);
        if ((char) (lrc(b, 0, b.length) & 0xff) == sBuf.charAt(sBuf.length() - 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when everything but the last character passes the marker checks, or when the
     * request is one character that contains the marker. Any exception, including one from a null
     * request, yields false.
     */
    public static boolean isRequestValid(String request) {
        try {
            if (request.length() == 0) {
                return false;
            }

            String requestWithoutLastEtx = request.substring(0, request.length() - 1);
            if (requestWithoutLastEtx.contains("")
                    && requestWithoutLastEtx.lastIndexOf("") == requestWithoutLastEtx.length() - 1) {
                return true;
            }

            return request.contains("") && request.length() == 1;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getCmdStatusIfHas(String cmd) {
        // The text between the positions found by these two lookups is the status. When either is
        // missing or they are out of order, substring throws and "" is returned.
        int x = cmd.indexOf("");
        int y = cmd.indexOf("");
        try {
            return cmd.substring(x + 1, y);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks if the current packets are multi-request packets.
     */
    public static boolean isMultiRequestPackets(String cmd) {
        try {
            // An empty or non-numeric status counts as a single packet, and so does zero.
            return Integer.parseInt(getCmdStatusIfHas(cmd)) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Checks if the current packets are multi-response packets.
     */
    public static boolean isMultiResponsePackets(String response) {
        // Only an exact "1" counts; a status of "2" is false here, although the request check
        // would accept it.
        return "1".equals(getCmdStatusIfHas(response));
    }

    public static String formatCmdWithoutSTXAndETX(String cmd) {
        String result = "";
        try {
            // Keeps the text from three characters past the first marker up to the last marker. On
            // any failure it logs and returns "".
            result = cmd.substring(cmd.indexOf("") + 3, cmd.lastIndexOf(""));
        } catch (Exception e) {
            CommLog.exceptionLog(e);
        }
        return result;
    }

    public static String formatCmdWithSTXAndETX(String cmd) {
        StringBuilder result = new StringBuilder();
        // Wraps cmd in fixed framing with a literal "0" field before it.
        result.append("").append("0").append("")
                .append(cmd).append("");
        return result.toString();
    }

    /**
     * For CLASSIC, characters 3 to 5 become the command type, but only when one of the three
     * marker checks fails and the text is longer than five characters; otherwise the result stays
     * "". For PJ, the header is always stripped and response[0].command is read. Any exception is
     * logged and gives "".
     */
    public static String getResponseCmdType(String response, ProtoCfg.ProtocolType protocolType) {
        String responseCmdType = "";
        try {
            if (protocolType == ProtoCfg.ProtocolType.CLASSIC) {
                if (!response.contains("") ||
                        !"".equals(new StringBuilder().append(response.charAt(response.indexOf("") - 1)).append("").toString())
                        || !"".equals(new StringBuilder().append(response.charAt(response.indexOf("") + 3)).append("").toString())) {

                    if (response.length() > 5) {
                        responseCmdType = response.substring(3, 6);
                    }
                }
            } else if (protocolType == ProtoCfg.ProtocolType.PJ) {
                if (response.indexOf("") > 0) {
                    response = response.substring(1, response.length() - 1);
                }

                int headerSize = PJHeader.getInstance().headerSize();
                String realData = response.substring(headerSize);
                JSONObject json = new JSONObject(realData);
                JSONArray jsonArray = json.getJSONArray("response");
                responseCmdType = jsonArray.getJSONObject(0).getString("command");
            }
        } catch (Exception e) {
            CommLog.print("Filter response error");
        }

        return responseCmdType;
    }

    /**
     * For CLASSIC, the three characters just before the first marker are the command type. For PJ,
     * the header is stripped only when the request starts with the marker, then request[0].command
     * is read. Failures give "".
     */
    public static String getRequestCmdType(String request, ProtoCfg.ProtocolType protocolType) {
        String requestCmdType = "";
        try {
            if (protocolType == ProtoCfg.ProtocolType.CLASSIC) {
                if (!request.contains("") ||
                        !"".equals(new StringBuilder().append(request.charAt(request.indexOf("") - 1)).append("").toString())
                        || !"".equals(new StringBuilder().append(request.charAt(request.indexOf("") + 3)).append("").toString())) {

                    int i = request.indexOf("");

                    requestCmdType = request.substring(i - 3, i);
                }
            } else if (protocolType == ProtoCfg.ProtocolType.PJ) {
                if (request.indexOf("") > 0) {
                    request = request.substring(1, request.length() - 1);
                }

                if (request.startsWith("")) {
                    int headerSize = PJHeader.getInstance().headerSize();
                    request = request.substring(headerSize);
                }

                JSONObject json = new JSONObject(request);
                JSONArray jsonArray = json.getJSONArray("request");
                requestCmdType = jsonArray.getJSONObject(0).getString("command");
            }
        } catch (Exception e) {
            CommLog.print("Filter request error");
        }

        return requestCmdType;
    }

    /**
     * StrategyFactory picks the strategy for protoCfg, and that strategy parses the status out of
     * the response.
     */
    public static String getReportStatus(String response, ProtoCfg protoCfg) {
        return StrategyFactory.getStrategy(protoCfg).getReportStatus(response);
    }
}
