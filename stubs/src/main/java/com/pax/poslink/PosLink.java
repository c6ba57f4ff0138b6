/*
 * Stand-in for the terminal library's management link (replacement): ProcessTrans sends the
 * ManageRequest over the comm setting to the terminal stand-in's payment app and keeps its answer
 * in ManageResponse.
 */
package com.pax.poslink;

import android.content.Context;

import com.pax.poslink.device.PaymentApp;
import com.pax.poslink.device.ResultCode;
import com.pax.poslink.device.Terminal;
import com.pax.poslink.util.LogStaticWrapper;

public class PosLink {

    public ManageRequest ManageRequest;
    public ManageResponse ManageResponse;

    private CommSetting commSetting;

    public PosLink(Context context) {
    }

    public void SetCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
    }

    public ProcessTransResult ProcessTrans() {
        if (ManageRequest == null) {
            return new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, "no request");
        }
        LogStaticWrapper.d("ProcessTrans type " + ManageRequest.TransType);
        ManageResponse = Terminal.current().part(PaymentApp.class).manage(commSetting, ManageRequest);
        LogStaticWrapper.d("ProcessTrans result " + ManageResponse.ResultCode + " " + ManageResponse.ResultTxt);
        return ResultCode.OK.equals(ManageResponse.ResultCode)
                ? new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.OK, ManageResponse.ResultTxt)
                : new ProcessTransResult(ProcessTransResult.ProcessTransResultCode.ERROR, ManageResponse.ResultTxt);
    }
}
