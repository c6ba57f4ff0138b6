/*
 * Stand-in for the terminal's payment app: its name and version (none until one is installed)
 * and its answers to management requests, reached over the in-device "AIDL" link:
 * INIT (OS version, and the app's name and version in ExtData), CHECKFILE (the checksum of a held
 * file) and UPDATERESOURCE (takes a file into the FileStore).
 */
package com.pax.poslink.device;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class PaymentApp {

    private final Terminal terminal;
    private String name;
    private String version;

    public PaymentApp(Terminal terminal) {
        this.terminal = terminal;
    }

    public synchronized void install(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public synchronized ManageResponse manage(CommSetting link, ManageRequest request) {
        if (!CardSessions.aidl(link)) {
            return answer(ResultCode.NOT_SUPPORTED);
        }
        int type = request.TransType;
        if (type == request.ParseTransType("INIT")) {
            ManageResponse response = answer(ResultCode.OK);
            response.OSVersion = terminal.part(SystemInfo.class).osVersion();
            response.ExtData = name == null ? ""
                    : "<AppName>" + name + "</AppName><AppVersion>" + version + "</AppVersion>";
            return response;
        }
        if (type == request.ParseTransType("CHECKFILE")) {
            String checksum = terminal.part(FileStore.class).checksum(request.FileName);
            if (checksum == null) {
                return answer(ResultCode.FILE_NOT_FOUND);
            }
            ManageResponse response = answer(ResultCode.OK);
            response.Checksum = checksum;
            return response;
        }
        if (type == request.ParseTransType("UPDATERESOURCE")) {
            File file = request.FileName == null ? null : new File(request.FileName);
            byte[] content;
            try {
                content = file == null ? null : Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                content = null;
            }
            if (content == null) {
                return answer(ResultCode.FILE_NOT_FOUND);
            }
            return answer(terminal.part(FileStore.class).put(file.getName(), content)
                    ? ResultCode.OK : ResultCode.STORAGE_FULL);
        }
        return answer(ResultCode.NOT_SUPPORTED);
    }

    private static ManageResponse answer(String code) {
        ManageResponse response = new ManageResponse();
        response.ResultCode = code;
        response.ResultTxt = ResultCode.text(code);
        return response;
    }
}
