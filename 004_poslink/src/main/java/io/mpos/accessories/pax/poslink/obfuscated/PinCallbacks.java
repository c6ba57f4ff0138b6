/*
 * Adapts PAX POSLink PIN-block callbacks to the SDK's own callback types. callback wraps a finish
 * adapter so that the POSLink response is cast, logged as JSON at DEBUG through the shared default
 * consumer, and copied into a PosLinkGetPinBlockResponse for the adapter. enterPinCallback
 * forwards the start-of-PIN-entry signal to the SDK callback.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.fullIntegration.GetPINBlock;
import com.visa.logger.LogLevel;

import io.mpos.accessories.pax.poslink.api.PosLinkEnterPinCallback;
import io.mpos.accessories.pax.poslink.api.finishadapter.PosLinkRequestPinFinishAdapter;
import io.mpos.accessories.pax.poslink.api.model.PosLinkGetPinBlockResponse;

public abstract class PinCallbacks {
    public static final BasePOSLinkCallback callback(PosLinkRequestPinFinishAdapter adapter) {
        // The response is cast to GetPINBlockResponse, so a response of any other type throws
        // ClassCastException inside the callback.
        return response -> handlePinBlockResponse(adapter, (GetPINBlock.GetPINBlockResponse) response);
    }

    public static final GetPINBlock.GetPINBlockCallback enterPinCallback(PosLinkEnterPinCallback callback) {
        return () -> notifyEnterPinStart(callback);
    }

    public static final void handlePinBlockResponse(PosLinkRequestPinFinishAdapter adapter, GetPINBlock.GetPINBlockResponse response) {
        String tag = "RequestPinFinishAdapter";
        String dump = PaxObjectDumper.INSTANCE.responseToJson(response);
        DefaultLogConsumer consumer = BaseLogConsumer.DEFAULT_CONSUMER;
        if (consumer != null) {
            // The dump goes through the same minLevel filter as every other call.
            consumer.log(tag, dump, null, LogLevel.DEBUG);
        }
        // Logging happens first, then the adapter receives pin block, KSN, result code and result
        // text taken one by one from the response.
        adapter.onFinish(new PosLinkGetPinBlockResponse(response.getPinBlock(), response.getKSN(), response.getResultCode(), response.getResultTxt()));
    }

    public static final void notifyEnterPinStart(PosLinkEnterPinCallback callback) {
        callback.onEnterPinStart();
    }
}
