/*
 * Stand-in for the terminal library's resource update (replacement): the file goes over the comm
 * setting to the terminal stand-in, which takes it into its storage or refuses it.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poscomm.utils.CommLog;
import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.device.PaymentApp;
import com.pax.poslink.device.Terminal;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;

public class UpdateResource {

    public static UpdateResourceResponse updateResource(Context context, UpdateResourceRequest request, CommSetting commSetting) {
        CommLog.oneTimeInitAndroid(context);
        LogStaticWrapper.d("UpdateResource " + request.file);
        ManageResponse answer = Terminal.current().part(PaymentApp.class).manage(commSetting, request.pack());
        UpdateResourceResponse response = new UpdateResourceResponse(answer.ResultCode, answer.ResultTxt);
        LogStaticWrapper.d("UpdateResource result " + answer.ResultCode + " " + answer.ResultTxt);
        return response;
    }

    public static class UpdateResourceRequest extends BaseRequest<UpdateResourceResponse> {

        private File file;

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest request = new ManageRequest();
            request.TransType = request.ParseTransType("UPDATERESOURCE");
            request.FileName = file == null ? null : file.getAbsolutePath();
            return request;
        }
    }

    public static class UpdateResourceResponse extends BaseResponse {
        UpdateResourceResponse(String resultCode, String resultTxt) {
            this.resultCode = resultCode;
            this.resultTxt = resultTxt;
        }
    }
}
