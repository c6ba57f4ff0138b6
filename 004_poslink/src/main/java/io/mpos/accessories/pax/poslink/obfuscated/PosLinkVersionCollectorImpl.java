/*
 * Asks a PAX terminal for its software versions and file checksums over the configured comm
 * setting. Each method builds a fresh PosLink, applies the comm setting, attaches a ManageRequest
 * (INIT for versions, CHECKFILE for checksums) and waits for ProcessTrans to return. An OK result
 * (for checksums, one that carries a checksum) becomes a Success value. Any other result becomes a
 * Failure that carries the result code's enum name and result.Msg.
 */
package io.mpos.accessories.pax.poslink.obfuscated;

import android.content.Context;

import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;

import io.mpos.accessories.pax.poslink.api.ChecksumResult;
import io.mpos.accessories.pax.poslink.api.PosLinkCommSettingsWrapper;
import io.mpos.accessories.pax.poslink.api.PosLinkVersionCollector;
import io.mpos.accessories.pax.poslink.api.SoftwareVersionResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public final class PosLinkVersionCollectorImpl implements PosLinkVersionCollector {
    public final PosLinkCommSettingsWrapper commSettings;
    public final Context context;
    /**
     * Captures the text between <AppVersion> and the next '<'; it is compiled once in the
     * constructor and reused by every call.
     */
    public final Pattern versionPattern;

    @Override
    @NotNull
    public SoftwareVersionResult getSoftwareVersion() {
        PosLink link = POSLinkCreator.createPoslink(this.context);
        link.SetCommSetting(this.commSettings.getCommSetting());
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("INIT");
        link.ManageRequest = request;
        ProcessTransResult result = link.ProcessTrans();
        ProcessTransResult.ProcessTransResultCode code = result.Code;
        if (code == ProcessTransResult.ProcessTransResultCode.OK) {
            ManageResponse response = link.ManageResponse;
            // The app version is reported inside the response's ExtData
            String extData;
            // A missing response or a null ExtData is treated as empty text, so the match below
            // simply finds nothing.
            if (response == null || (extData = response.ExtData) == null) {
                extData = "";
            }
            // Example: ExtData "<AppVersion>abc</AppVersion>" yields "abc", "<AppVersion><" yields
            // an empty string, and text without the tag yields "UNKNOWN".
            Matcher matcher = this.versionPattern.matcher(extData);
            String appVersion;
            if (matcher.find()) {
                appVersion = matcher.group(1);
            } else {
                appVersion = "UNKNOWN";
            }
            // osVersion can be null even on an OK result, whenever no response object came back.
            String osVersion = response != null ? response.OSVersion : null;
            return new SoftwareVersionResult.Success(osVersion, appVersion);
        }
        return new SoftwareVersionResult.Failure(code.name(), result.Msg);
    }

    @Override
    @NotNull
    public ChecksumResult checkChecksum(@NotNull String fileName) {
        PosLink link = POSLinkCreator.createPoslink(this.context);
        link.SetCommSetting(this.commSettings.getCommSetting());
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("CHECKFILE");
        link.ManageRequest = request;
        // FileName is set after the request is attached, which still works because the link holds
        // a reference to this same object.
        request.FileName = fileName;
        ProcessTransResult result = link.ProcessTrans();
        ProcessTransResult.ProcessTransResultCode code = result.Code;
        // An OK result without a response or checksum falls through to a Failure.
        if (code == ProcessTransResult.ProcessTransResultCode.OK && link.ManageResponse != null && link.ManageResponse.Checksum != null) {
            // The Success carries the checksum's toString form.
            return new ChecksumResult.Success(link.ManageResponse.Checksum.toString());
        }
        return new ChecksumResult.Failure(code.name(), result.Msg);
    }

    public PosLinkVersionCollectorImpl(@NotNull Context context, @NotNull PosLinkCommSettingsWrapper commSettings) {
        super();
        this.context = context;
        this.commSettings = commSettings;
        this.versionPattern = Pattern.compile("<AppVersion>([^<]*)<");
    }
}
