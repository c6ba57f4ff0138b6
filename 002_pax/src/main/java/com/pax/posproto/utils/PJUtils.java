/*
 * Pulls one string field out of a JSON request. When the marker check on source passes, it first
 * strips the framing: the outer characters when the marker is not at index 0, then a prefix whose
 * length comes from PJHeader's header size. It then parses the rest and reads
 * request[0].properties.<fieldName>, returning null if any JSON lookup fails.
 */
package com.pax.posproto.utils;

import com.pax.posproto.strategy.generate.PJHeader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PJUtils {

    public static String getJsonContent(String source, String fieldName) {
        if (source.contains("")) {
            if (source.indexOf("") > 0) {
                source = source.substring(1, source.length() - 1);
            }
            // The header length comes from the shared PJHeader instance. Input shorter than that
            // throws StringIndexOutOfBoundsException, which is not caught here because only
            // JSONException is caught.
            int headerSize = PJHeader.getInstance().headerSize();
            source = source.substring(headerSize);
        }
        try {
            JSONObject json = new JSONObject(source);
            JSONArray jsonArray = json.getJSONArray("request");
            return jsonArray.getJSONObject(0).getJSONObject("properties").getString(fieldName);
        } catch (JSONException ex) {
            return null;
        }
    }
}
