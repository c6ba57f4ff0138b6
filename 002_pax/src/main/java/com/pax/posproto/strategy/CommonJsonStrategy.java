/*
 * Shared base for PJ JSON strategies. Commands are sent unchanged and LRC is always accepted. The
 * single character at index 14 is read as the package status, which the short-connection and
 * multi-packet checks compare. Validation and progress parsing defer to the subclass's checkEOT,
 * validatingResponse and getJsonCmd.
 */
package com.pax.posproto.strategy;

import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.strategy.generate.PJHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonJsonStrategy implements IJsonStrategy {

    @Override
    public String preProcessCmd(int position, String cmd, int cmdListSize) {
        return cmd;
    }

    @Override
    public final IPJHeader getPJHeader() {
        return PJHeader.getInstance();
    }

    @Override
    public boolean checkLRC(String cmdMsg) {
        return true;
    }

    @Override
    public boolean checkShortConnect(String cmdMsg) {
        try{
            // Index 14 follows "PJ"(2), header length(3), body length(6) and package number(3) in
            // the PJ header, so it is the package status. "0" means a short connection, and a
            // message shorter than 15 characters is treated as not short.
            return "0".equals(cmdMsg.substring(14, 15));
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    public final String getCmdStatus(String cmdMsg) {
        try{
            // Returns "" instead of throwing when the message is too short to hold a status.
            return cmdMsg.substring(14, 15);
        } catch(Exception e) {
            return "";
        }
    }

    @Override
    public boolean isMultiRequestPackets(String cmd) {
        return "1".equals(getCmdStatus(cmd));
    }

    @Override
    public boolean isMultiResponsePackets(String cmd) {
        return "1".equals(getCmdStatus(cmd));
    }

    @Override
    public boolean isRequestValid(String cmdMsg) {
        try{
            // An empty message is invalid, an EOT is accepted without JSON validation, and any
            // exception during the checks counts as invalid.
            if (cmdMsg.length() == 0) {
                return false;
            } else if(checkEOT(cmdMsg)) {
                return true;
            }

            return validatingResponse(cmdMsg);
        } catch(Exception e) {
            return false;
        }
    }

    @Override
    public String getProgress(String reply) {
        // Runs outside the try, so exceptions thrown by getJsonCmd reach the caller; only JSON
        // parsing errors are turned into "".
        String jsonCmd = getJsonCmd(reply);
        try{
            JSONObject jsonObject = new JSONObject(jsonCmd);
            JSONArray response = jsonObject.getJSONArray("response");
            // Only the first element of the "response" array is examined.
            JSONObject progressJB = response.getJSONObject(0);
            return ("ReportStatus".equals(progressJB.getString("command"))) ?
                    progressJB.toString() : "";
        } catch(JSONException e) {
            CommLog.exceptionLog(e);
            return "";
        }
    }
}
