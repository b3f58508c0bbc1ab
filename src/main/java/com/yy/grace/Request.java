/*
 * Describes one immutable request: url, method, OkHttp headers, body, timeouts, target file path,
 * tags and network name. A Builder collects the values, with these defaults: GET, no body, zero
 * timeouts, empty RequestTags with cache off, and a null network. newBuilder() copies everything
 * back into a Builder, so a changed request can be made without touching this one.
 */
package com.yy.grace;

import okhttp3.Headers;

/**
 * A request for a T. Timeouts are in milliseconds; zero leaves the network's own.
 */
public class Request<T> {

    private final String mUrl;
    private final String mMethod;
    private final Headers mHeaders;
    private final RequestBody mBody;
    private final int mConnectTimeout;
    private final int mReadTimeout;
    private final String mFilePath;
    private final RequestTags mTags;
    /**
     * Null makes Call pick the network named okhttp.
     */
    private final String mNetwork;

    private Request(Builder<T> builder) {
        mUrl = builder.mUrl;
        mMethod = builder.mMethod;
        // Headers are built once here; OkHttp Headers cannot be changed, so later changes to the
        // builder do not reach this request.
        mHeaders = builder.mHeaders.build();
        mBody = builder.mBody;
        mConnectTimeout = builder.mConnectTimeout;
        mReadTimeout = builder.mReadTimeout;
        mFilePath = builder.mFilePath;
        mTags = builder.mTags;
        mNetwork = builder.mNetwork;
    }

    public String url() {
        return mUrl;
    }

    public String method() {
        return mMethod;
    }

    public Headers headers() {
        return mHeaders;
    }

    public RequestBody body() {
        return mBody;
    }

    public int connectTimeout() {
        return mConnectTimeout;
    }

    public int readTimeout() {
        return mReadTimeout;
    }

    public String filePath() {
        return mFilePath;
    }

    public RequestTags tags() {
        return mTags;
    }

    /**
     * The name of the network to run on, or null for the default.
     */
    public String network() {
        return mNetwork;
    }

    public Builder<T> newBuilder() {
        Builder<T> builder = new Builder<T>().url(mUrl).method(mMethod, mBody)
                .connectTimeout(mConnectTimeout).readTimeout(mReadTimeout).filePath(mFilePath)
                .tags(mTags).network(mNetwork);
        // A fresh header builder made from this request's headers, so adding headers to the copy
        // leaves this request as it is; the body and tags objects are shared.
        builder.mHeaders = mHeaders.newBuilder();
        return builder;
    }

    public static class Builder<T> {
        private String mUrl;
        private String mMethod = "GET";
        private Headers.Builder mHeaders = new Headers.Builder();
        private RequestBody mBody;
        private int mConnectTimeout;
        private int mReadTimeout;
        private String mFilePath;
        /**
         * Each Builder gets its own empty tags, with cache off.
         */
        private RequestTags mTags = new RequestTags(false);
        private String mNetwork;

        public Builder<T> url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * Method and body are set together and OkhttpStack passes both to OkHttp, which checks
         * that they fit; e.g. GET with a body is refused there.
         */
        public Builder<T> method(String method, RequestBody body) {
            mMethod = method;
            mBody = body;
            return this;
        }

        public Builder<T> addHeader(String name, String value) {
            mHeaders.add(name, value);
            return this;
        }

        public Builder<T> connectTimeout(int mills) {
            mConnectTimeout = mills;
            return this;
        }

        public Builder<T> readTimeout(int mills) {
            mReadTimeout = mills;
            return this;
        }

        public Builder<T> filePath(String filePath) {
            mFilePath = filePath;
            return this;
        }

        public Builder<T> tags(RequestTags tags) {
            mTags = tags;
            return this;
        }

        public Builder<T> network(String network) {
            mNetwork = network;
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
