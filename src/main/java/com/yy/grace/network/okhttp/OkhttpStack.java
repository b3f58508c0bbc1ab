/*
 * Runs Grace requests on a NetworkOkHttp's client. Each request gets a client derived with
 * newBuilder from the network's client, using the request's own connect and read timeouts when
 * they are set. The Grace request is turned into an OkHttp request with its body buffered in
 * memory, and the reply is wrapped as an AbstractResponse whose body reads OkHttp's source. Web
 * sockets take the same path and forward OkHttp's listener events to the Grace listener with
 * wrapped sockets.
 */
package com.yy.grace.network.okhttp;

import com.yy.grace.AbstractResponse;
import com.yy.grace.MediaType;
import com.yy.grace.NetCall;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.ResponseBody;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okio.Buffer;

/**
 * The call field is replaced on every executeRequest, so cancel() and disconnect() reach only
 * the most recent call.
 */
public class OkhttpStack<T> implements NetCall<T> {

    private final NetworkOkHttp mNetwork;
    /**
     * Volatile so that a cancel() on another thread sees the call set by executeRequest; web
     * sockets are never stored here, so cancel() leaves them open.
     */
    private volatile okhttp3.Call mCall;

    public OkhttpStack(NetworkOkHttp network, RequestTags requestTags, Executor executor) {
        mNetwork = network;
    }

    @Override
    public AbstractResponse executeRequest(Request<T> request) throws IOException {
        mCall = client(request).newCall(toOkHttpRequest(request));
        // The caller owns the returned response and must close it; execute blocks this thread
        // until the headers arrive or an IOException is thrown.
        return new OkhttpResponse(mCall.execute());
    }

    @Override
    public void executeRequest(Request<T> request, OnAbstractResponseCallback callback) {
        // Runs on the calling thread, not the executor, and only IOException goes to onFail; other
        // exceptions reach the caller.
        try {
            callback.onAbstractResponse(executeRequest(request));
        } catch (IOException e) {
            callback.onFail(e);
        }
    }

    @Override
    public WebSocket newWorkSocket(Request<T> request, final WebSocketListener listener)
            throws IOException {
        return wrap(client(request).newWebSocket(toOkHttpRequest(request),
                new okhttp3.WebSocketListener() {
                    @Override
                    public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                        // A fresh wrapper is made for every event, so the objects the listener
                        // receives are not the one newWorkSocket returned; compare them by
                        // behavior, not identity.
                        listener.onOpen(wrap(webSocket));
                    }

                    @Override
                    public void onMessage(okhttp3.WebSocket webSocket, String text) {
                        listener.onMessage(wrap(webSocket), text);
                    }

                    @Override
                    public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                        listener.onClosed(wrap(webSocket), code, reason);
                    }

                    @Override
                    public void onFailure(okhttp3.WebSocket webSocket, Throwable t,
                            Response response) {
                        listener.onFailure(wrap(webSocket), t);
                    }
                }));
    }

    @Override
    public void cancel() {
        if (mCall != null) {
            mCall.cancel();
        }
    }

    @Override
    public void disconnect() {
        // Behaves the same as cancel().
        cancel();
    }

    private static WebSocket wrap(final okhttp3.WebSocket webSocket) {
        return new WebSocket() {
            @Override
            public boolean send(String text) {
                return webSocket.send(text);
            }

            @Override
            public boolean close(int code, String reason) {
                return webSocket.close(code, reason);
            }
        };
    }

    /**
     * The request's own timeouts win when above zero; otherwise the network's stay.
     */
    private OkHttpClient client(Request<T> request) {
        // newBuilder shares the connection pool and dispatcher with the network's client, so
        // per-request clients reuse its connections. E.g. a request with readTimeout 30_000 and
        // connectTimeout 0 keeps the network's connect timeout and reads for up to 30 s; the write
        // timeout always stays the network's.
        OkHttpClient.Builder builder = mNetwork.getOkHttpClient().newBuilder();
        if (request.connectTimeout() > 0) {
            builder.connectTimeout(request.connectTimeout(), TimeUnit.MILLISECONDS);
        }
        if (request.readTimeout() > 0) {
            builder.readTimeout(request.readTimeout(), TimeUnit.MILLISECONDS);
        }
        return builder.build();
    }

    private okhttp3.Request toOkHttpRequest(Request<T> request) throws IOException {
        okhttp3.RequestBody body = null;
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            // The whole body is written into memory first, so the OkHttp body is a fixed byte
            // string of known length.
            request.body().writeTo(buffer);
            MediaType type = request.body().contentType();
            body = okhttp3.RequestBody.create(buffer.readByteString(),
                    type == null ? null : okhttp3.MediaType.parse(type.toString()));
        }
        return new okhttp3.Request.Builder().url(request.url()).headers(request.headers())
                .method(request.method(), body).build();
    }

    private static class OkhttpResponse extends AbstractResponse {

        private final Response mResponse;
        private final ResponseBody mBody;

        OkhttpResponse(Response response) {
            mResponse = response;
            okhttp3.MediaType type = response.body().contentType();
            // This body reads OkHttp's source directly, so bytes read here are gone from OkHttp's
            // body, and closing either one ends both.
            mBody = ResponseBody.create(type == null ? null : MediaType.parse(type.toString()),
                    response.body().contentLength(), response.body().source());
        }

        @Override
        public int code() {
            return mResponse.code();
        }

        @Override
        public boolean isSuccessful() {
            // True for codes 200 through 299, which is what Call requires.
            return mResponse.isSuccessful();
        }

        @Override
        public String message() {
            return mResponse.message();
        }

        @Override
        public List<String> headers(String name) {
            return mResponse.headers(name);
        }

        @Override
        public String header(String name) {
            return mResponse.header(name);
        }

        @Override
        public String header(String name, String defaultValue) {
            return mResponse.header(name, defaultValue);
        }

        @Override
        public String headersToString() {
            return mResponse.headers().toString();
        }

        @Override
        public ResponseBody body() {
            return mBody;
        }

        @Override
        public Map<String, List<String>> getResponseHeaderFields() {
            return mResponse.headers().toMultimap();
        }

        @Override
        public void close() {
            mResponse.close();
        }
    }
}
