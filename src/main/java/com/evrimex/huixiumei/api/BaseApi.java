/*
 * Shares one lazily built OkHttpClient among the API subclasses and offers a blocking and a queued
 * way to send a request. The queued path wraps the caller's ApiListener in InnerCallback, so
 * onStart fires while the call is being set up and onCompleted fires before either onFailure or
 * onResponse.
 */
package com.evrimex.huixiumei.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求的基类
 */
public abstract class BaseApi {

    protected static final String HOST = "https://m.shop-app.example";
    private static OkHttpClient okHttpClient;

    /**
     * Builds the client on first use and returns that same instance afterwards, so every request
     * shares its connection pool.
     */
    protected static OkHttpClient getClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * Blocks the calling thread until a response arrives, and network errors surface as
     * IOException.
     */
    protected Response sync(Request req) throws IOException {
        return BaseApi.getClient().newCall(req).execute();
    }

    protected void async(Request req, ApiListener listener) {
        Call call = BaseApi.getClient().newCall(req);
        call.enqueue(new InnerCallback(call, listener));
    }

    protected static class InnerCallback implements Callback {

        private ApiListener listener;

        /**
         * onStart runs here, on the thread calling async, before the call is enqueued.
         */
        public InnerCallback(Call call, ApiListener listener) {
            this.listener = listener;
            this.listener.onStart(call);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            listener.onCompleted(call);
            listener.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) {
            listener.onCompleted(call);
            listener.onResponse(call, response);
        }

    }

}
