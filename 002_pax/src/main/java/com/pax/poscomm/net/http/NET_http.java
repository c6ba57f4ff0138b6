package com.pax.poscomm.net.http;

import android.support.annotation.Keep;

import com.pax.poscomm.aidl.TextBuilder;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.tcp.NET_tcp;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Keep
public class NET_http extends NET_tcp {

    private OkHttpClient.Builder builder;
    private OkHttpClient okHttpClient;

    /**
     * Response body from the last JSON post; read clears it, so each response is delivered only
     * once.
     */
    public byte[] recvBuffer = null;

    public NET_http(CommCfg commCfg) {
        super(commCfg);
    }

    @Override
    public int connect() {
        if (isJson) {
            CommLog.print("NET_okhttp.connect()");
            CommLog.d(getCommCfgStr(commCfg));
            builder = new OkHttpClient.Builder();
            // Both timeouts use the inherited timeOut in milliseconds. Nothing is sent here; the
            // network is first reached in write.
            okHttpClient = builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                    .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                    .build();
        } else {
            return super.connect();
        }

        return 0;
    }

    @Override
    public void disconnect() {
        if (!isJson) {
            super.disconnect();
        }
    }

    @Override
    public boolean ready() {
        if (isJson) {
            return true;
        } else {
            return super.ready();
        }
    }

    @Override
    public void reset() {
        if (!isJson) {
            super.reset();
        }
    }

    @Override
    public int read(CommResponse rsp) {
        if (isJson) {
            if (null == recvBuffer) {
                // Returned when no response is waiting, for example on a second read after one
                // write.
                return -200;
            }
            rsp.setReadByBuffer(recvBuffer);
            recvBuffer = null;
            return rsp.getRecvBuffer().length;
        } else {
            return super.read(rsp);
        }
    }

    @Override
    public int write(CommRequest req) {
        if (isJson) {
            CommLog.d(TextBuilder.newBuilder("NET_okhttp.write() : ").append(req.getData()).toString());
            RequestBody requestBody = RequestBody.create(req.getData(), MediaType.parse("application/json"));
            String reqUrl = TextBuilder.newBuilder("http://").append(ip).append(":").append(port).append("/").append(path).toString();
            Request request = new Request.Builder().url(reqUrl).header("Connection","keep-alive")
                    .header("Content-Type", "application/json").post(requestBody).build();
            CommLog.d(request.toString());
            try {
                Response rsp = okHttpClient.newCall(request).execute();
                recvBuffer = NETUtils.getBufferFromOkHttpResponse(rsp);
            } catch (IOException e1) {
                CommLog.exceptionLog(e1);
                // execute blocks until a response arrives or a timeout fires. An IOException is
                // passed with -150 to NETUtils.getFriendlyErrorCode, which picks the returned
                // code.
                return NETUtils.getFriendlyErrorCode(e1, -150);
            }
        } else {
            String strData = req.getData();
            String url = TextBuilder.newBuilder("http://").append(ip).append(":").append(port).append("?").append(strData).toString();
            req.setData(url);
            return super.write(req);
        }

        return 0;
    }
}
