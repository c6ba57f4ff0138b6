package com.pax.poscomm.net.https;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.pax.poscomm.aidl.TextBuilder;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.entity.CommRequest;
import com.pax.poscomm.entity.CommResponse;
import com.pax.poscomm.net.ssl.NET_ssl;
import com.pax.poscomm.net.utils.NETUtils;
import com.pax.poscomm.utils.CommLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@Keep
public class NET_https extends NET_ssl {

    /**
     * Holds the body of the last JSON response until read takes it; read then sets it back to
     * null.
     */
    public byte[] recvBuffer = null;

    private OkHttpClient.Builder builder;
    private OkHttpClient okHttpClient;

    public NET_https(CommCfg commCfg) {
        super(commCfg);
    }

    @Override
    public int connect() {
        int ret = 0;
        if (isJson) {
            CommLog.print("NET_okHttps.connect()");
            CommLog.d(getCommCfgStr(commCfg));
            try {
                builder = new OkHttpClient.Builder();
                // The same trust manager goes to both the SSL context and the OkHttp builder, so
                // certificates are checked against a single default store.
                X509TrustManager trustManager = defaultTrustManager();
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                okHttpClient = builder
                        .addInterceptor(new DynamicConnectTimeout())
                        .connectTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .readTimeout(timeOut, TimeUnit.MILLISECONDS)
                        .sslSocketFactory(sslContext.getSocketFactory(), trustManager).build();

                ret = 0;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // Any failure while setting up TLS leaves okHttpClient unset and returns -1, so in
                // JSON mode connect has to succeed before write is called.
                ret = -1;
            } catch (KeyManagementException e) {
                e.printStackTrace();
                ret = -1;
            } catch (KeyStoreException e) {
                e.printStackTrace();
                ret = -1;
            }
        } else {
            ret = super.connect();
        }
        return ret;
    }

    private static X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        // Initialising the factory with a null KeyStore makes it load the platform's default
        // trusted certificates; the first X509TrustManager it offers is the one used.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }

    @Override
    public void disconnect() {
        if (!isJson)
            super.disconnect();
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
        if (!isJson)
            super.reset();
    }

    @Override
    public int read(CommResponse rsp) {
        if (isJson) {
            if (null == recvBuffer) {
                // Means no response is waiting, such as a second read after a single write.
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
        String url;
        if (isJson) {
            CommLog.d(TextBuilder.newBuilder("NET_okHttps.write() : ").append(req.getData()).toString());
            RequestBody requestBody = RequestBody.create(req.getData(), MediaType.parse("application/json"));
            url = TextBuilder.newBuilder("https://").append(ip).append(":").append(port).append("/").append(path).toString();
            // The "last-Package" header carries timeOut as text, so 30000 becomes "30000" and
            // DynamicConnectTimeout turns it into a 30000 ms read timeout for this call.
            Request request = new Request.Builder().url(url)
                    .header("Connection", "keep-alive")
                    .header("Content-Type", "application/json").header("last-Package", timeOut + "")
                    .post(requestBody).build();
            CommLog.d(request.toString());
            try {
                Response rsp = okHttpClient.newCall(request).execute();
                recvBuffer = NETUtils.getBufferFromOkHttpResponse(rsp);
            } catch (IOException e1) {
                CommLog.exceptionLog(e1);
                // An IOException from the blocking call is passed with -150 to
                // NETUtils.getFriendlyErrorCode to pick the returned code.
                return NETUtils.getFriendlyErrorCode(e1, -150);
            }
        } else {
            String strData = req.getData();
            url = TextBuilder.newBuilder("http://").append(ip).append(":").append(port).append("?").append(strData).toString();
            req.setData(url);
            return super.write(req);
        }
        return 0;
    }

    /** Applies the "last-Package" header value as the read timeout of the call. */
    public static class DynamicConnectTimeout implements Interceptor {
        @NonNull
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request request = chain.request();
            String strLast = request.header("last-Package");
            int timeout = 0;
            if (strLast != null) {
                timeout = Integer.parseInt(strLast);
            }
            // A missing header leaves timeout at 0. A value of 0 or below keeps the client's own
            // read timeout set in connect.
            if (timeout > 0) {
                return chain.withReadTimeout(timeout, TimeUnit.MILLISECONDS).proceed(request);
            } else {
                return chain.proceed(request);
            }
        }
    }

}
