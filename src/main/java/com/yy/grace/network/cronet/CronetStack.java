/*
 * Sends one request over a Cronet-backed HttpURLConnection. It opens the connection with the
 * request's or the network's timeouts and the cache flag, copies the request headers except
 * Accept-Encoding, and sets the method and any body. It then connects and wraps the status,
 * headers and body stream in a CronetResponse. On success the connection stays open for the caller
 * to read the body, and any earlier failure disconnects it. The connection field holds the last
 * connection opened, and cancel and disconnect act on it.
 */
package com.yy.grace.network.cronet;

import android.text.TextUtils;

import com.yy.grace.AbstractResponse;
import com.yy.grace.MediaType;
import com.yy.grace.NetCall;
import com.yy.grace.Request;
import com.yy.grace.RequestTags;
import com.yy.grace.WebSocket;
import com.yy.grace.WebSocketListener;
import com.yy.grace.network.cronet.urlconnection.CronetHttpURLConnection;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okio.Buffer;

import org.chromium.net.ExperimentalCronetEngine;

public class CronetStack<T> implements NetCall<T> {

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Null until the first executeRequest, so cancel and disconnect do nothing before that.
     */
    private CronetHttpURLConnection connection;

    private NetworkCronet mNetwork;
    private ExperimentalCronetEngine cronetEngine;
    private final RequestTags requestTags;
    private final Executor executor;

    public CronetStack(NetworkCronet network, RequestTags requestTags, Executor executor) {
        this.mNetwork = network;
        // The engine is fetched once here, which builds it if it is not built yet.
        this.cronetEngine = network.getCronetEngine();
        this.requestTags = requestTags;
        this.executor = executor;
    }

    @Override
    public AbstractResponse executeRequest(Request<T> request) throws IOException {
        String url = request.url().toString();
        URL parsedUrl = new URL(url);
        Map<String, List<String>> allHeaders = request.headers().toMultimap();

        connection = openConnection(parsedUrl, request, allHeaders);
        boolean keepConnectionOpen = false;
        try {
            for (Map.Entry<String, List<String>> entry : allHeaders.entrySet()) {
                String key = entry.getKey();
                // Accept-Encoding is not forwarded, and null keys are skipped.
                if (key == null
                        || "Accept-Encoding".equalsIgnoreCase(key)) {
                    continue;
                }
                List<String> values = entry.getValue();
                // Each value of a multi-valued header is passed in order under the same key.
                for (String value : values) {
                    connection.setRequestProperty(entry.getKey(), value);
                }
            }
            // Must run after the headers are copied, because addBody checks whether Content-Type
            // is already set. It must also run before connect, since the body is written to the
            // connection first.
            setConnectionParametersForRequest(connection, request);
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            String contentType = connection.getContentType();
            // A missing or empty Content-Type gives a null media type.
            MediaType mediaType =
                    TextUtils.isEmpty(contentType) ? null : MediaType.parse(contentType);
            // An error reply (400 and up) carries its body in the error stream.
            AbstractResponse response = new CronetResponse(responseCode,
                    connection.getContentLength(), responseCode >= 400
                    ? connection.getErrorStream() : connection.getInputStream(),
                    connection.getHeaderFields(), mediaType, executor);
            // The response stream is handed over to the caller, so the connection stays open.
            keepConnectionOpen = true;
            return response;
        } finally {
            if (!keepConnectionOpen) {
                // Reached for any exception thrown before the response is built, including from
                // connect and getResponseCode.
                connection.disconnect();
            }
        }
    }

    @Override
    public void executeRequest(Request<T> request, OnAbstractResponseCallback callback) {
        try {
            if (callback != null) {
                callback.onAbstractResponse(executeRequest(request));
            }
        } catch (IOException e) {
            e.printStackTrace();
            callback.onFail(e);
        }
    }

    @Override
    public WebSocket newWorkSocket(Request<T> request, WebSocketListener listener)
            throws IOException {
        throw new IOException("cronet not support web socket");
    }

    @Override
    public void cancel() {
        if (connection != null) {
            connection.cancel();
        }
    }

    @Override
    public void disconnect() {
        // Cancels the connection just as cancel does.
        if (connection != null) {
            connection.cancel();
        }
    }

    /**
     * Create an {@link HttpURLConnection} for the specified {@code url}.
     */
    protected CronetHttpURLConnection createConnection(URL url, String method,
            Map<String, List<String>> requestHeaders) throws IOException {
        // Each connection gets its own finish listener, which carries the method, the tags and the
        // headers of this request.
        CronetHttpURLConnection urlConnection = new CronetHttpURLConnection(url, cronetEngine,
                new CronetFinishListener(method, requestTags, requestHeaders, executor));
        // Uses the process-wide HttpURLConnection redirect default.
        urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return urlConnection;
    }

    private CronetHttpURLConnection openConnection(URL url, Request<?> request,
            Map<String, List<String>> requestHeaders) throws IOException {
        // The request's timeouts win; zero or less falls back to the network's.
        int connectTimeout = request.connectTimeout();
        if (connectTimeout <= 0) {
            connectTimeout = mNetwork.mConnectTimeout;
        }

        int readTimeout = request.readTimeout();
        if (readTimeout <= 0) {
            readTimeout = mNetwork.mReadTimeout;
        }

        CronetHttpURLConnection connection =
                createConnection(url, request.method(), requestHeaders);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // Caching is on only when tags exist and enable it, so a null RequestTags turns it off.
        connection.setUseCaches(requestTags != null && requestTags.enableCache());
        connection.setDoInput(true);
        return connection;
    }

    void setConnectionParametersForRequest(HttpURLConnection connection, Request<?> request)
            throws IOException {
        // Method names are matched case-sensitively, so "get" throws. Only POST, PUT and PATCH
        // send a body.
        switch (request.method()) {
            case "GET":
                connection.setRequestMethod("GET");
                break;
            case "DELETE":
                connection.setRequestMethod("DELETE");
                break;
            case "POST":
                connection.setRequestMethod("POST");
                addBodyIfExists(connection, request);
                break;
            case "PUT":
                connection.setRequestMethod("PUT");
                addBodyIfExists(connection, request);
                break;
            case "HEAD":
                connection.setRequestMethod("HEAD");
                break;
            case "OPTIONS":
                connection.setRequestMethod("OPTIONS");
                break;
            case "TRACE":
                connection.setRequestMethod("TRACE");
                break;
            case "PATCH":
                connection.setRequestMethod("PATCH");
                addBodyIfExists(connection, request);
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private void addBodyIfExists(HttpURLConnection connection, Request<?> request)
            throws IOException {
        // The whole body is read into memory first, so its length is known before writing.
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            byte[] body = buffer.readByteArray();

            addBody(connection, request, body);
        }
    }

    private void addBody(HttpURLConnection connection, Request<?> request, byte[] body)
            throws IOException {

        connection.setDoOutput(true);

        // A Content-Type already copied from the request headers wins over the body's own type.
        if (!connection.getRequestProperties().containsKey(HEADER_CONTENT_TYPE)) {
            connection.setRequestProperty(HEADER_CONTENT_TYPE, request.body().contentType().toString());
        }
        DataOutputStream dataOutputStream =
                new DataOutputStream(createOutputStream(request, connection, body.length));
        dataOutputStream.write(body);
        dataOutputStream.close();
    }

    /**
     * Subclasses may override this to wrap or replace the stream; length is the body size in bytes
     * and is not used here.
     */
    protected OutputStream createOutputStream(Request<?> request, HttpURLConnection connection,
            int length) throws IOException {
        return connection.getOutputStream();
    }

}
