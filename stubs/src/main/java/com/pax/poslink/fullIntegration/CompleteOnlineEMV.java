/*
 * Stand-in for the terminal library's second EMV step after the online authorization
 * (replacement): the issuer's answer goes to the terminal stand-in (CardSessions), which has the
 * card finish the transaction; the answer is returned (synchronously).
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompleteOnlineEMV {

    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, CompleteOnlineEMVRequest request, CommSetting commSetting) {
        LogStaticWrapper.d("CompleteOnlineEMV " + request.onlineAuthorizationResult);
        return new CompleteOnlineEMVResponse(StepLink.terminal().completeOnline(request.fields(), commSetting));
    }

    public static class CompleteOnlineEMVRequest extends BaseRequest<CompleteOnlineEMVResponse> {
        private String onlineAuthorizationResult;
        private String responseCode;
        private String issuerAuthenticationData;
        private String issuerScript1;
        private String issuerScript2;
        private String tagList;

        public void setOnlineAuthorizationResult(String onlineAuthorizationResult) {
            this.onlineAuthorizationResult = onlineAuthorizationResult;
        }

        public void setResponseCode(String responseCode) {
            this.responseCode = responseCode;
        }

        public void setIssuerAuthenticationData(String issuerAuthenticationData) {
            this.issuerAuthenticationData = issuerAuthenticationData;
        }

        public void setIssuerScript1(String issuerScript1) {
            this.issuerScript1 = issuerScript1;
        }

        public void setIssuerScript2(String issuerScript2) {
            this.issuerScript2 = issuerScript2;
        }

        public void setTagList(String tagList) {
            this.tagList = tagList;
        }

        Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            StepLink.put(fields, "OnlineAuthorizationResult", onlineAuthorizationResult);
            StepLink.put(fields, "ResponseCode", responseCode);
            StepLink.put(fields, "IssuerAuthenticationData", issuerAuthenticationData);
            StepLink.put(fields, "IssuerScript1", issuerScript1);
            StepLink.put(fields, "IssuerScript2", issuerScript2);
            StepLink.put(fields, "TagList", tagList);
            return fields;
        }

        @Override
        protected ManageRequest pack() {
            return new ManageRequest();
        }
    }

    public static class CompleteOnlineEMVResponse extends BaseResponse {
        String emvData;
        String authorizationResult;

        CompleteOnlineEMVResponse(Map<String, String> answer) {
            resultCode = StepLink.value(answer, "ResultCode");
            resultTxt = StepLink.value(answer, "ResultTxt");
            emvData = StepLink.value(answer, "EmvData");
            authorizationResult = StepLink.value(answer, "AuthorizationResult");
        }

        public String getEmvData() {
            return emvData;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }
    }
}
