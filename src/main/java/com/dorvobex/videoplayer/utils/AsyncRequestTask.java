/*
 * Runs one HTTP request through OkHttp in the background and reports the outcome to a
 * RequestListener. onPreExecute shows the optional progress view and calls onStart. doInBackground
 * takes the body and headers from the listener and sends a GET or POST. It passes a non-empty body
 * of a 200 or 401 reply to onResponse and records the outcome in the success, message and
 * statusCode fields. onPostExecute hides the progress view and calls onSuccess or onError from
 * those fields, which are the only state the two steps share.
 */
package com.dorvobex.videoplayer.utils;

import logging.Logger;

import android.content.Context;
import android.view.View;

import com.blankj.utilcode.util.NetworkUtils;
import com.velvatra.R;
import com.velvatra.utils.BaseAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class AsyncRequestTask extends BaseAsyncTask<Object, Object> {

    public static final String TAG = "MyAsyncClass";
    public final Context context;
    public final int requestType;
    public final String requestUrl;
    public final View progressView;
    public final RequestListener listener;
    public RequestBody requestBody;
    /**
     * Set to 1 only after a response body was handed to the listener. It starts at 0, so a request
     * that is never sent is reported as an error.
     */
    public int success;
    public String message = "";
    /**
     * Stays -1 when no status was read, for example after an exception or when there is no network
     * response.
     */
    public int statusCode = -1;
    public HashMap<String, String> headers;
    /**
     * Any requestType other than REQUEST_POST is sent as a GET.
     */
    public static final int REQUEST_POST = 11111;
    public static final int REQUEST_GET = 11011;
    /**
     * Checked in onPostExecute; results are delivered only while this still returns the context.
     */
    public WeakReference<Context> contextRef;

    public AsyncRequestTask(Context context, int requestType,
                            String requestUrl, View progressView, RequestListener listener) {
        this.context = context;
        this.requestType = requestType;
        this.requestUrl = requestUrl;
        this.progressView = progressView;
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        Logger.logger.d(TAG, "MyAsyncClass: requestUrl " + requestUrl);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public Object doInBackground(Object... params) {
        // Never reassigned, so every path returns -1. Callers learn the outcome from success,
        // message and statusCode instead.
        Integer result = -1;
        // A URL that is null or lacks "http" is not requested at all. success stays 0, message
        // stays empty and statusCode stays -1, which onPostExecute reports through onError.
        if (requestUrl != null && requestUrl.contains("http")) {
            if (listener != null) {
                // Body and headers are fetched here, inside doInBackground, so the listener's
                // getters run on the background step.
                requestBody = listener.getRequestBody();
            }
            if (listener != null) {
                headers = listener.getHeaders();
            }
            Request request;
            Request.Builder builder = new Request.Builder();
            builder.url(requestUrl);
            if(requestType == REQUEST_POST){
                builder.post(requestBody);
            } else {
                builder.get();
            }
            try {
                Logger.logger.d(TAG,"doInBackground: requestBody" + builder.toString());
            } catch (final Exception e) {
                e.printStackTrace();
                Logger.logger.d(TAG, "doInBackground: catch " + e.getMessage());
            }
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    // Headers whose value is null are skipped.
                    if (value != null) {
                        builder.addHeader(key, value);
                    }
                }
            }
            request = builder.build();
            // The custom spec is listed first, followed by the library's MODERN_TLS and CLEARTEXT
            // specs.
            List<ConnectionSpec> specs = new ArrayList<>();
            specs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .supportsTlsExtensions(true)
                    .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                    .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA)
                    .build());
            specs.addAll(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
            try {
                Response httpResponse = new OkHttpClient.Builder()
                        .hostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                // Delegates to the platform's default verifier and only adds a log
                                // line with the host name.
                                HostnameVerifier hv =
                                        HttpsURLConnection.getDefaultHostnameVerifier();
                                Logger.logger.d(TAG, "verify: " + hostname);
                                return hv.verify(hostname, session);
                            }
                        })
                        .connectionSpecs(specs)
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(3, TimeUnit.MINUTES)
                        .writeTimeout(3,TimeUnit.MINUTES)
                        .build().newCall(request).execute();
                // A reply without a network response, such as one served only from cache, or a
                // reply without a body counts as a failure. The message depends on whether the
                // device is online.
                if (httpResponse.networkResponse() == null ||
                        httpResponse.body() == null) {
                    success = 0;
                    if (NetworkUtils.isConnected()) {
                        message = context.getString(R.string.error_empty_response);
                    } else {
                        message = context.getString(R.string.error_no_internet);
                    }
                    return result;
                }
                String response;
                int responseStatus = httpResponse.networkResponse().code();
                statusCode = responseStatus;
                Logger.logger.d("response_status", String.valueOf(responseStatus));
                // A 401 body is still handed to onResponse, so the listener must tell a refusal
                // apart from a success itself.
                if (responseStatus == 200 || responseStatus == 401) {
                    response = httpResponse.body().string();
                    // An empty body is an error even with status 200. With no listener, the body
                    // is read but dropped and reported as an error.
                    if (!response.equalsIgnoreCase("")) {
                        if (listener != null) {
                            listener.onResponse(response);
                            success = 1;
                        } else {
                            success = 0;
                            if (NetworkUtils.isConnected()) {
                                message = context.getString(R.string.error_something_went_wrong);
                            } else {
                                message = context.getString(R.string.error_no_internet);
                            }
                        }
                    } else {
                        success = 0;
                        if (NetworkUtils.isConnected()) {
                            message = context.getString(R.string.error_empty_response);
                        } else {
                            message = context.getString(R.string.error_no_internet);
                        }
                    }
                } else {
                    httpResponse.close();
                    success = 0;
                    if (NetworkUtils.isConnected()) {
                        message = context.getString(R.string.error_something_went_wrong);
                    } else {
                        message = context.getString(R.string.error_no_internet);
                    }
                }
            } catch (final Exception e) {
                success = 0;
                e.printStackTrace();
                Logger.logger.d("response_eeeee", String.valueOf(e));
                if (NetworkUtils.isConnected()) {
                    message = context.getString(R.string.error_something_went_wrong);
                } else {
                    message = context.getString(R.string.error_no_internet);
                }
            }
        }
        return result;
    }

    @Override
    public void onPostExecute(Object res) {
        super.onPostExecute(res);

        if (contextRef.get() != null) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (listener != null) {
                // This class only ever sets success to 0 or 1, so the last branch is reached only
                // if outside code stores another value.
                if (success == 1) {
                    listener.onSuccess();
                } else if (success == 0) {
                    listener.onError(message, statusCode);
                } else {
                    message = context.getString(R.string.error_empty_response);
                    listener.onError(message, statusCode);
                }
            }
        }
    }

    /**
     * getRequestBody, getHeaders and onResponse are called from doInBackground; onStart, onSuccess
     * and onError are called from onPreExecute and onPostExecute.
     */
    public interface RequestListener {

        HashMap<String, String> getHeaders();

        void onError(String message, int statusCode);

        void onResponse(String txt);

        void onStart();

        RequestBody getRequestBody();

        void onSuccess();
    }
}
