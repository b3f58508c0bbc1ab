/*
 * Builds a HEAD request for the stored url, runs it synchronously on whatever thread calls run(),
 * and reports to the callback. Exactly one callback fires for the handled exceptions.
 */
package com.yy.grace.network.okhttp;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Opens a connection to the url ahead of use with a HEAD request; the client's pool keeps it.
 */
public class PreConnectRunnable implements Runnable {

    private final OkHttpClient mClient;
    private final String mUrl;
    private final PreConnectCallback mCallback;

    public PreConnectRunnable(OkHttpClient client, String url, PreConnectCallback callback) {
        mClient = client;
        mUrl = url;
        mCallback = callback;
    }

    @Override
    public void run() {
        try {
            Response response = mClient.newCall(new Request.Builder().url(mUrl).head().build())
                    .execute();
            // A HEAD reply carries no body, so closing it at once hands the connection back
            // instead of holding it.
            response.close();
            mCallback.connectCompleted(mUrl);
        } catch (IOException | IllegalArgumentException e) {
            mCallback.connectFailed(e);
        }
    }
}
