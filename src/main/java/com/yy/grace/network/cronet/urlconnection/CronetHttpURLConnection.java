/*
 * Adapts the HttpURLConnection API to an OkHttp call made from the engine's client. Callers set
 * the method, headers and timeouts and write any body to the in-memory buffer; connect() or
 * getResponseCode() then sends it all in one blocking call. The response headers are kept
 * case-insensitive, and the body is read through a stream that reports to the stat listener. One
 * atomic flag makes sure the listener hears about each connection once, whichever of read end,
 * close, failure or cancel comes first.
 */
package com.yy.grace.network.cronet.urlconnection;

import com.yy.grace.network.cronet.stat.cronetstatimpl.CronetStatImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.chromium.net.ExperimentalCronetEngine;

/**
 * An HttpURLConnection that runs on the Cronet engine. The body written to getOutputStream() is
 * sent on connect(). The request is reported to the listener once, when its body is read to the
 * end or closed, when it fails, or when it is canceled.
 */
public class CronetHttpURLConnection extends HttpURLConnection {

    private final ExperimentalCronetEngine mEngine;
    private final CronetStatImpl mListener;
    /**
     * Flips once, in finish(); any later finish reports nothing.
     */
    private final AtomicBoolean mFinished = new AtomicBoolean();
    /**
     * Set at construction, so the reported time also counts any delay before connect().
     */
    private final long mStartMills = System.currentTimeMillis();
    private ByteArrayOutputStream mBody;
    /**
     * Volatile so that cancel() on another thread sees the call once connect() has made it.
     */
    private volatile okhttp3.Call mCall;
    private Response mResponse;
    private Map<String, List<String>> mHeaders = Collections.emptyMap();

    public CronetHttpURLConnection(URL url, ExperimentalCronetEngine engine,
            CronetStatImpl listener) {
        super(url);
        mEngine = engine;
        mListener = listener;
    }

    /**
     * Takes any method, PATCH included, without the check of HttpURLConnection.
     */
    @Override
    public void setRequestMethod(String method) {
        this.method = method;
    }

    /**
     * Names match whatever their case, as in the response headers.
     */
    @Override
    public Map<String, List<String>> getRequestProperties() {
        return caseInsensitive(super.getRequestProperties());
    }

    private static Map<String, List<String>> caseInsensitive(Map<String, List<String>> map) {
        // A TreeMap with case-insensitive order: e.g. "content-type" finds a "Content-Type" entry.
        Map<String, List<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(map);
        return copy;
    }

    @Override
    public OutputStream getOutputStream() {
        // The same buffer is returned every time; only bytes written before connect() go into the
        // request.
        if (mBody == null) {
            mBody = new ByteArrayOutputStream();
        }
        return mBody;
    }

    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        Request.Builder request = new Request.Builder().url(url)
                .method(method, mBody == null ? null : RequestBody.create(mBody.toByteArray()));
        for (Map.Entry<String, List<String>> entry : getRequestProperties().entrySet()) {
            for (String value : entry.getValue()) {
                request.addHeader(entry.getKey(), value);
            }
        }
        OkHttpClient.Builder client = mEngine.okHttpClient().newBuilder()
                .connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(getReadTimeout(), TimeUnit.MILLISECONDS)
                .followRedirects(instanceFollowRedirects);
        if (!useCaches) {
            client.cache(null);
        }
        // The field is set before execute so a cancel() during the blocking call can reach it;
        // connected is also set first, so connect() starts the request at most once.
        mCall = client.build().newCall(request.build());
        connected = true;
        try {
            mResponse = mCall.execute();
        } catch (IOException e) {
            // A failed call is reported here with code -1, since no response was stored.
            finish(e);
            throw e;
        }
        mHeaders = caseInsensitive(mResponse.headers().toMultimap());
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return mResponse.code();
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return mHeaders;
    }

    @Override
    public String getHeaderField(String name) {
        return mResponse == null ? null : mResponse.header(name);
    }

    /**
     * The body of a reply below 400. An error reply throws, as in HttpURLConnection, and its body
     * is read from getErrorStream().
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // E.g. a 404 throws FileNotFoundException carrying the url, as the platform class does.
        if (getResponseCode() >= 400) {
            throw new FileNotFoundException(url.toString());
        }
        return body();
    }

    @Override
    public InputStream getErrorStream() {
        return mResponse != null && mResponse.code() >= 400 ? body() : null;
    }

    /**
     * Each call wraps the single OkHttp body stream anew, so reading through any wrapper consumes
     * the same bytes.
     */
    private InputStream body() {
        return new FilterInputStream(mResponse.body().byteStream()) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count;
                try {
                    count = super.read(b, off, len);
                } catch (IOException e) {
                    finish(e);
                    throw e;
                }
                // End of stream reports success, together with the response code.
                if (count == -1) {
                    finish(null);
                }
                return count;
            }

            @Override
            public void close() throws IOException {
                super.close();
                // Reports success after closing, unless end of stream or an error was already
                // reported.
                finish(null);
            }
        };
    }

    @Override
    public void disconnect() {
        cancel();
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    public void cancel() {
        if (mCall != null) {
            mCall.cancel();
        }
        // Does nothing further if a report was already made; otherwise the listener hears a
        // "Canceled" error, with code -1 if no response has come yet.
        finish(new IOException("Canceled"));
    }

    private void finish(Throwable error) {
        if (mFinished.compareAndSet(false, true)) {
            mListener.onRequestFinished(url.toString(), mResponse == null ? -1 : mResponse.code(),
                    error, System.currentTimeMillis() - mStartMills);
        }
    }
}
