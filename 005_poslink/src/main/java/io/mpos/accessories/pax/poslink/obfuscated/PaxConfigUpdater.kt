/*
 * Sends a configuration file to the terminal as a resource update and reports the outcome. The
 * request is logged, sent with the shared comm settings, and its reply is logged too. Only an OK
 * result leads to deleting the local file.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import com.pax.poslink.fullIntegration.UpdateResource

import io.mpos.accessories.pax.poslink.api.PosLingConfigUpdateResponse
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkConfigUpdater
import io.mpos.accessories.pax.poslink.api.model.PosLinkErrors

import java.io.File

internal class PaxConfigUpdater(
        private val context: Context,
        private val commSettingWrapper: PosLinkCommSettingsWrapper
) : PosLinkConfigUpdater {

    companion object {
        private const val TAG = "PaxConfigUpdater"
    }

    override fun updateConfig(configFile: File): PosLingConfigUpdateResponse {
        val request = UpdateResource.UpdateResourceRequest()
        request.setFile(configFile)
        logTrace(TAG, "UpdateResource: " + ReflectiveObjectFormatter.formatRequest(request))
        val response = UpdateResource.updateResource(context, request, commSettingWrapper.commSetting)
        logTrace(TAG, ReflectiveObjectFormatter.formatResponse(response!!))
        // The file is deleted only after the terminal accepts it, so a failed upload leaves it on
        // disk. A successful upload whose local deletion fails is reported as its own outcome,
        // carrying the file name.
        return if (PosLinkErrors.lookup(response.resultCode, response.resultTxt) == PosLinkErrors.PosLinkError.OK) {
            if (configFile.delete()) {
                PosLingConfigUpdateResponse.Success
            } else {
                PosLingConfigUpdateResponse.FileDeletionFailure(configFile.name)
            }
        } else {
            PosLingConfigUpdateResponse.Failure(response.resultCode, response.resultTxt)
        }
    }
}
