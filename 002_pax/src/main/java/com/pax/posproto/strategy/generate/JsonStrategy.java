package com.pax.posproto.strategy.generate;

import com.pax.posproto.constant.ProtoConst;
import com.pax.posproto.strategy.CommonJsonStrategy;
import com.pax.posproto.strategy.IJsonStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON (PJ) strategy of IJsonStrategy, as its @ClassInterface names it. Used as it is for PJ
 * over socket, and as the base of the cable and HTTP JSON strategies.
 * <p>
 * A PJ packet is the PJ header (IPJHeader) followed by the JSON body; on the wire it is framed as
 * STX + packet + LRC. Every method here takes a packet with or without that frame.
 */
public class JsonStrategy extends CommonJsonStrategy {

    public static IJsonStrategy getIJsonStrategy() {
        return new JsonStrategy();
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
    public boolean isACK(String message) {
        return ProtoConst.S_ACK.equals(message);
    }

    @Override
    public boolean isNAK(String message) {
        return ProtoConst.S_NAK.equals(message);
    }

    @Override
    public boolean checkEOT(String cmdMsg) {
        return cmdMsg.startsWith(ProtoConst.S_EOT);
    }

    @Override
    public String filterResponse(String cmdMsg) {
        return cmdMsg;
    }

    /**
     * A packet is complete when its length is the header length plus the body length its header
     * gives.
     */
    @Override
    public boolean validatingResponse(String command) {
        return getPJHeader().isPJCMDLengthValid(unframe(command));
    }

    @Override
    public boolean checkShortConnect(String cmdMsg) {
        return super.checkShortConnect(unframe(cmdMsg));
    }

    @Override
    public boolean isMultiRequestPackets(String cmd) {
        return super.isMultiRequestPackets(unframe(cmd));
    }

    @Override
    public boolean isMultiResponsePackets(String cmd) {
        return super.isMultiResponsePackets(unframe(cmd));
    }

    @Override
    public String getJsonCmd(String command) {
        return body(command);
    }

    @Override
    public String concatResponse(String response) {
        return body(response);
    }

    @Override
    public String packCancelJsonCmd() {
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("command", "Cancel");
            cmd.put("properties", new JSONObject());
            return new JSONObject().put("request", new JSONArray().put(cmd)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String packCancelCmd() {
        return getPJHeader().packPJHead(packCancelJsonCmd(), 0, ProtoConst.SINGLE_PACKET, true);
    }

    /**
     * The properties of a ReportStatus entry (as getProgress returns it), or "" when it has none.
     */
    @Override
    public String getReportStatus(String progress) {
        try {
            JSONObject properties = new JSONObject(progress).optJSONObject("properties");
            return properties == null ? "" : properties.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @Override
    public String getCommandStartStr() {
        return ProtoConst.S_STX;
    }

    @Override
    public String getCommandEndStrBeforeLrc() {
        return "}";
    }

    private static String unframe(String packet) {
        if (packet.startsWith(ProtoConst.S_STX) && packet.length() > 2) {
            return packet.substring(1, packet.length() - 1);
        }
        return packet;
    }

    private String body(String packet) {
        String unframed = unframe(packet);
        if (unframed.startsWith(ProtoConst.PROTOCOLNAME) && unframed.length() >= getPJHeader().headerSize()) {
            return getPJHeader().formatCMDWithoutPJHead(unframed);
        }
        return unframed;
    }
}
