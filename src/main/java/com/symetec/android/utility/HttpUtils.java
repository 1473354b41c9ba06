/*
 * Blocking HTTP GET and POST helpers built on OkHttp. They return the response body as a string,
 * or "" on any failure or non-2xx status. Each request builds a fresh client and stores it in
 * httpClient, so cancelHttpRequest reaches only the running calls of the most recent request. GET
 * uses the configurable timeouts, while POST always uses 15 seconds.
 */
package com.symetec.android.utility;

import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class HttpUtils {
    private final static String TAG = LogUtils.makeLogTag(HttpUtils.class);

    /**
     * Timeouts in seconds. For GET, connectionTimeout covers both connect and write, and
     * socketTimeout covers read.
     */
    private int connectionTimeout = 10;
    private int socketTimeout = 10;

    private OkHttpClient httpClient;

    public void setConnectionTimeout(int second) {
        connectionTimeout = second;
    }

    public void setSocketTimeout(int second) {
        socketTimeout = second;
    }

    /**
     * Meant to be called from another thread while get or post blocks. The cancelled call throws
     * inside them, and they return "".
     */
    public void cancelHttpRequest() {
        if (httpClient != null) {
            for (Call call : httpClient.dispatcher().runningCalls()) {
                call.cancel();
            }
        }
    }

    public String get(String url) {
        return get(url, null);
    }

    public String get(String url, String referer) {
        String result = "";
        try {
            LogUtils.LOGD(TAG, "HTTP GET begin URL:" + url);
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(connectionTimeout, TimeUnit.SECONDS);
            builder.writeTimeout(connectionTimeout, TimeUnit.SECONDS);
            builder.readTimeout(socketTimeout, TimeUnit.SECONDS);
            OkHttpClient client = httpClient = builder.build();
            Request request;
            // A Referer header is added only for a non-null, non-empty referer.
            if (referer != null && !referer.isEmpty())
                request = new Request.Builder().url(url)
                        .header("User-Agent", "Android;")
                        .header("Referer", referer)
                        .build();
            else
                request = new Request.Builder().url(url).header("User-Agent", "Android;").build();
            Response response = client.newCall(request).execute();
            // A non-2xx response is closed so its connection is released, and "" is returned.
            if (response.isSuccessful())
                result = response.body().string();
            else
                response.close();
            LogUtils.LOGD(TAG, "HTTP GET finish URL:" + url);
            LogUtils.LOGV(TAG, "HTTP GET result:" + result);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.LOGE(TAG, "HTTP GET error:" + url);
        }
        return result;
    }

    private RequestBody getRequestBody(String url, HashMap<String, String> data) {
        FormBody requestBody = null;
        // Null or empty data gives a null body, which makes postMethod send a plain GET instead of
        // a POST.
        if (data != null && data.size() > 0) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : data.keySet())
                formBuilder.add(key, data.get(key));
            requestBody = formBuilder.build();
        }
        return requestBody;
    }

    private String postMethod(String url, RequestBody requestBody) {
        Log.d("mymy url", url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(15, TimeUnit.SECONDS);
        builder.writeTimeout(15, TimeUnit.SECONDS);
        builder.readTimeout(15, TimeUnit.SECONDS);

        try {
            OkHttpClient client = httpClient = builder.build();
            Request request;
            if (requestBody == null)
                request = new Request.Builder().url(url).header("User-Agent", "Android;").build();
            else
                request = new Request.Builder().url(url).header("User-Agent", "Android;").post(requestBody).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful())
                    return response.body().string();
                response.close();
            } catch (SocketTimeoutException e) {
                return "";
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public String post(String url, HashMap<String, String> data) {
        return postMethod(url, getRequestBody(url, data));
    }

    /**
     * Hostname verifier that hands every check to the wrapped verifier unchanged.
     */
    class SyneraSSLVerifier extends AbstractVerifier {
        private final X509HostnameVerifier delegate;
        public SyneraSSLVerifier(X509HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        @Override
        public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            delegate.verify(host, cns, subjectAlts);
        }
    }
}
