/*
 * Stand-in for the terminal library's second EMV step after the online authorization (replacement). The card session itself (the terminal
 * stand-in running it, and the steps through the project's step handlers) is written by the
 * card-session work; until then the session calls have the plainest bodies.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class CompleteOnlineEMV {

    public static CompleteOnlineEMVResponse completeOnlineEMV(Context context, CompleteOnlineEMVRequest request, CommSetting commSetting) {
        return null;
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

        @Override
        protected ManageRequest pack() {
            return new ManageRequest();
        }
    }

    public static class CompleteOnlineEMVResponse extends BaseResponse {
        String emvData;
        String authorizationResult;

        public String getEmvData() {
            return emvData;
        }

        public String getAuthorizationResult() {
            return authorizationResult;
        }
    }
}
