/*
 * Finishes an EMV transaction after the host has answered. completeOnline copies the host's
 * authorization response into a CompleteOnlineEMVRequest and sends it through the static
 * PosLinkProxy.completeOnlineEMV using the wrapper's current comm setting. It then waits for the
 * terminal's reply and repackages its EMV data, authorization result, result code and result text
 * into a PosLinkCompleteOnlineEMVResponse.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.fullIntegration.CompleteOnlineEMV;

import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.handlers.PosLinkOnlineAuthorizedHandler;
import io.mpos.accessories.pax.poslink.api.model.PosLinkAuthorizationResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkCompleteOnlineEMVResponse;
import io.mpos.accessories.pax.poslink.api.model.PosLinkTransactionStatus;

import org.jetbrains.annotations.NotNull;

public final class PosLinkOnlineAuthorizedHandlerImpl implements PosLinkOnlineAuthorizedHandler {
    public final PosLinkCommSettingsWrapper commSettings;
    public final Context context;
    public final PosLinkProxy transactionHelper;

    @Override
    @NotNull
    public PosLinkCompleteOnlineEMVResponse completeOnline(@NotNull PosLinkAuthorizationResponse authResponse, boolean success, @NotNull PosLinkTransactionStatus status, @NotNull String tagList) {
        CompleteOnlineEMV.CompleteOnlineEMVRequest request = new CompleteOnlineEMV.CompleteOnlineEMVRequest();
        // RequestHelper reduces success and status to a single online-authorization result,
        // while the host response code is copied as given.
        request.setOnlineAuthorizationResult(RequestHelper.getOnlineAuthorizationResult(success, status));
        request.setResponseCode(authResponse.getResponseCode());
        // Missing issuer data is sent as empty strings
        String issuerAuthenticationData = authResponse.getIssuerAuthenticationData();
        if (issuerAuthenticationData == null) {
            issuerAuthenticationData = "";
        }
        request.setIssuerAuthenticationData(issuerAuthenticationData);
        String issuerScript1 = authResponse.getIssuerScript1();
        if (issuerScript1 == null) {
            issuerScript1 = "";
        }
        request.setIssuerScript1(issuerScript1);
        String issuerScript2 = authResponse.getIssuerScript2();
        if (issuerScript2 == null) {
            issuerScript2 = "";
        }
        request.setIssuerScript2(issuerScript2);
        // The caller's tagList is passed through unchanged.
        request.setTagList(tagList);
        CompleteOnlineEMV.CompleteOnlineEMVResponse response = PosLinkProxy.completeOnlineEMV(this.context, request, this.commSettings.getCommSetting());
        // The result code is not checked here, so a terminal-side failure still returns a response
        // object, and callers must look at its result code and text.
        return new PosLinkCompleteOnlineEMVResponse(response.getEmvData(), response.getAuthorizationResult(), response.getResultCode(), response.getResultTxt());
    }

    /**
     * Only the wrapper is stored; its CommSetting is read again on each completeOnline call.
     */
    public PosLinkOnlineAuthorizedHandlerImpl(@NotNull Context context, @NotNull PosLinkCommSettingsWrapper commSettings) {
        super();
        this.context = context;
        this.commSettings = commSettings;
        this.transactionHelper = new PosLinkProxy();
    }
}
