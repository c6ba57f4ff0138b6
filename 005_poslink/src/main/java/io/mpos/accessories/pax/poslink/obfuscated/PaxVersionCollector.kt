/*
 * Queries the terminal for its software versions and for a file checksum through manage requests.
 * createLink builds a fresh link with the shared comm settings and a manage request whose
 * transaction type is parsed from an enum name. Each query runs that link with ProcessTrans and
 * reads the manage response only when the result code is OK. Otherwise it returns the code name
 * and the message.
 */
package io.mpos.accessories.pax.poslink.obfuscated

import android.content.Context

import com.pax.poslink.ManageRequest
import com.pax.poslink.PosLink
import com.pax.poslink.ProcessTransResult
import com.pax.poslink.poslink.POSLinkCreator

import io.mpos.accessories.pax.poslink.api.ChecksumResult
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper
import io.mpos.accessories.pax.poslink.api.PosLinkVersionCollector
import io.mpos.accessories.pax.poslink.api.SoftwareVersionResult

import java.util.regex.Pattern

internal class PaxVersionCollector(private val context: Context, private val commSettingWrapper: PosLinkCommSettingsWrapper) :
        PosLinkVersionCollector {

    // Extracts the application version from the ExtData of the manage response
    private val appVersionPattern: Pattern = Pattern.compile("<AppVersion>([^<]*)<")

    private enum class VersionRequestType {
        INIT, CHECKFILE
    }

    private fun createLink(type: VersionRequestType): PosLink {
        val poslink = POSLinkCreator.createPoslink(context)
        poslink.SetCommSetting(commSettingWrapper.commSetting)
        val manageRequest = ManageRequest()
        // The enum constant names INIT and CHECKFILE are used as transaction-type strings, so
        // renaming a constant changes the request sent.
        manageRequest.TransType = manageRequest.ParseTransType(type.name)
        poslink.ManageRequest = manageRequest
        return poslink
    }

    override val softwareVersion: SoftwareVersionResult get() {
        val poslink = createLink(VersionRequestType.INIT)
        val transResult = poslink.ProcessTrans()
        val resultCode = transResult.Code
        return if (resultCode == ProcessTransResult.ProcessTransResultCode.OK) {
            val manageResponse = poslink.ManageResponse
            // A missing response or ExtData becomes an empty string that the pattern cannot match,
            // so appVersion falls back to UNKNOWN. For ExtData "<AppVersion>X.Y</AppVersion>",
            // group 1 is "X.Y".
            val extData = (manageResponse?.ExtData ?: "")
            val matcher = appVersionPattern.matcher(extData)
            val appVersion = if (matcher.find()) matcher.group(1) else "UNKNOWN"
            val osVersion = manageResponse?.OSVersion
             SoftwareVersionResult.Success(osVersion, appVersion)
        }
        else {
             SoftwareVersionResult.Failure(resultCode.name, transResult.Msg)
        }
    }

    override fun checkChecksum(configFile: String): ChecksumResult {
        // The file name is set on the manage request after createLink builds it and before
        // ProcessTrans sends it.
        val poslink = createLink(VersionRequestType.CHECKFILE).apply {
            ManageRequest.FileName = configFile
        }
        val transResult = poslink.ProcessTrans()
        val resultCode = transResult.Code
        return if (resultCode == ProcessTransResult.ProcessTransResultCode.OK) {
            ChecksumResult.Success(poslink.ManageResponse.Checksum.toString())

        }
        else {
            ChecksumResult.Failure(resultCode.name, transResult.Msg)
        }
    }

}
