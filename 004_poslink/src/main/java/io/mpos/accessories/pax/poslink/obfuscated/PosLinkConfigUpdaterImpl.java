/*
 * Sends a resource file to the terminal through POSLink UpdateResource and maps the outcome to a
 * PosLingConfigUpdateResponse. Request and response are logged as JSON.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.fullIntegration.UpdateResource;

import io.mpos.accessories.pax.poslink.api.PosLingConfigUpdateResponse;
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkConfigUpdater;
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors;

import java.io.File;

public final class PosLinkConfigUpdaterImpl implements PosLinkConfigUpdater {
    public final PosLinkCommSettingsWrapper commSettingsWrapper;
    public final Context context;

    public PosLinkConfigUpdaterImpl(final Context context, final PosLinkCommSettingsWrapper commSettingsWrapper) {
        this.context = context;
        this.commSettingsWrapper = commSettingsWrapper;
    }

    @Override
    public final PosLingConfigUpdateResponse updateConfig(final File file) {
        final UpdateResource.UpdateResourceRequest updateResourceRequest = new UpdateResource.UpdateResourceRequest();
        updateResourceRequest.setFile(file);
        AppLogger.log("PaxConfigUpdater", "UpdateResource: " + PaxObjectDumper.INSTANCE.requestToJson(updateResourceRequest));
        // The update runs as a single call that returns its response directly, using the comm
        // settings supplied at construction.
        final UpdateResource.UpdateResourceResponse updateResource = UpdateResource.updateResource(this.context, updateResourceRequest, this.commSettingsWrapper.getCommSetting());
        AppLogger.log("PaxConfigUpdater", PaxObjectDumper.INSTANCE.responseToJson(updateResource));
        // The result code and text are mapped to a PosLinkError, and only OK counts as success.
        final PosLinkErrors.PosLinkError error = PosLinkErrors.INSTANCE.lookup(updateResource.getResultCode(), updateResource.getResultTxt());
        if (error == PosLinkErrors.PosLinkError.OK) {
            // The file is deleted only after a successful update. A failed delete still reports
            // the update's outcome, as FileDeletionFailure with the file name.
            if (file.delete()) {
                return PosLingConfigUpdateResponse.Success.INSTANCE;
            }
            return new PosLingConfigUpdateResponse.FileDeletionFailure(file.getName());
        }
        else {
            // Any non-OK result returns the raw code and text and leaves the file in place.
            return new PosLingConfigUpdateResponse.Failure(updateResource.getResultCode(), updateResource.getResultTxt());
        }
    }
}
