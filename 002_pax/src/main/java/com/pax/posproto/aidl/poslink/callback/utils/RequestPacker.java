package com.pax.posproto.aidl.poslink.callback.utils;

import com.pax.poscomm.utils.BASE64Encoder;
import com.pax.poscomm.utils.CommLog;
import com.pax.posproto.aidl.poslink.callback.inputaccount.InputAreaParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs the JSON the step handlers send to the payment app.
 */
public class RequestPacker {

    /**
     * A code (0 for success) with its value: a card number, an expiry, "BY_PASS", ...
     */
    public static class TransResult {
        private final int code;
        private final String value;

        public TransResult(int code, String value) {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * @return {"code":code,"value":value}
     */
    public static String packCodeValueJson(TransResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", result.code);
            json.put("value", result.value == null ? "" : result.value);
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
        }
        return json.toString();
    }

    /**
     * @return the input area's size, place and look with the state it is shown over; the left image
     * goes as Base64 and only when set
     */
    public static String packInputAreaJson(InputAreaParams params, String state) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", state);
            json.put("height", params.getHeight());
            json.put("width", params.getWidth());
            json.put("offsetX", params.getOffsetX());
            json.put("offsetY", params.getOffsetY());
            json.put("imgHeight", params.getImgHeight());
            json.put("imgWidth", params.getImgWidth());
            json.put("paddingTop", params.getPaddingTop());
            json.put("paddingBottom", params.getPaddingBottom());
            json.put("paddingLeft", params.getPaddingLeft());
            json.put("paddingRight", params.getPaddingRight());
            json.put("strokeWidth", params.getStrokeWidth());
            json.put("cornerRadius", params.getCornerRadius());
            if (params.getStrokeColor() != null) {
                json.put("strokeColor", params.getStrokeColor());
            }
            if (params.getLeftImg() != null) {
                json.put("leftImg", BASE64Encoder.encode(params.getLeftImg()));
            }
        } catch (JSONException e) {
            CommLog.exceptionLog(e);
        }
        return json.toString();
    }
}
