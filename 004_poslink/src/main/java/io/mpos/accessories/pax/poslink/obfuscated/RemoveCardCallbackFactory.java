/*
 * Turns a PosLink remove-card response into the app's PosLinkRemoveCardResponse and hands it to
 * the finish adapter. The class has only static members: createCallback wraps onRemoveCardResponse
 * in a lambda that captures the adapter.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.fullIntegration.RemoveCard;

import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRemoveCardFinishAdapter;
import io.mpos.accessories.pax.poslink.api.model.PosLinkRemoveCardResponse;

import org.jetbrains.annotations.NotNull;

public abstract class RemoveCardCallbackFactory {

    @NotNull
    public static BasePOSLinkCallback createCallback(
            @NotNull PosLinkRemoveCardFinishAdapter finishAdapter) {
        // The lambda is typed for RemoveCardResponse, so the response reaches onRemoveCardResponse
        // already in that type, although the raw BasePOSLinkCallback is returned.
        return (BasePOSLinkCallback<RemoveCard.RemoveCardResponse>) response -> onRemoveCardResponse(finishAdapter, response);
    }

    public static void onRemoveCardResponse(@NotNull PosLinkRemoveCardFinishAdapter finishAdapter,
                                            @NotNull RemoveCard.RemoveCardResponse response) {
        // The full response is logged as JSON before conversion, because only its result code and
        // text survive into the app model.
        AppLogger.logDebug(finishAdapter, PaxObjectDumper.INSTANCE.responseToJson(response));
        finishAdapter.onFinish(new PosLinkRemoveCardResponse(
                response.getResultCode(),
                response.getResultTxt()
        ));
    }
}
