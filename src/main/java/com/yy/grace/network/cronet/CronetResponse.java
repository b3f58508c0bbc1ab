/*
 * Wraps the status code, headers and body stream of a finished Cronet request as an
 * AbstractResponse. The constructor wraps the stream once in an Okio-buffered ResponseBody, so
 * reading the body consumes the stream and close releases it through that body. Header lookups
 * read the map as it was passed in.
 */
package com.yy.grace.network.cronet;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.yy.grace.AbstractResponse;
import com.yy.grace.MediaType;
import com.yy.grace.ResponseBody;
import com.yy.grace.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import okio.Okio;

public class CronetResponse extends AbstractResponse {

    int code = -1;
    long contentLength;
    InputStream inputStream;
    Map<String, List<String>> headers;//头部
    ResponseBody responseBody;//body
    private final Executor executor;

    public CronetResponse(int code, long contentLength, InputStream inputStream,
            Map<String, List<String>> headers, MediaType mediaType, Executor executor) {
        this.code = code;
        this.contentLength = contentLength;
        this.inputStream = inputStream;
        this.headers = headers;
        this.executor = executor;
        // Built eagerly; Okio rejects a null stream, so construction fails if no stream is given.
        responseBody =
                ResponseBody.create(mediaType, contentLength, Okio.buffer(Okio.source(inputStream)));
    }

    @Override
    public int code() {
        return this.code;
    }

    @Override
    public boolean isSuccessful() {
        // Only 2xx counts as success, so a 3xx that reaches here is not successful.
        return code >= 200 && code < 300;
    }

    @Override
    public String message() {
        // No status text is kept, so the message is always empty.
        return "";
    }

    @Override
    public List<String> headers(String name) {
        // Returns null for an absent name; unlike headersToString, this does not check for a null
        // map.
        return headers.get(name);
    }

    @Nullable
    @Override
    public String header(String name) {
        if (!headers.containsKey(name)) {
            return null;
        }
        List<String> list = headers.get(name);
        // With several values the last one wins, so [a, b] gives b. A key mapped to null gives an
        // empty string, which the two-argument form treats as missing.
        return list != null ? list.get(list.size() - 1) : "";
    }

    @Nullable
    @Override
    public String header(String name, @Nullable String defaultValue) {
        String header = header(name);
        // Both a null and an empty value fall back to defaultValue.
        return TextUtils.isEmpty(header) ? defaultValue : header;
    }

    @Override
    public String headersToString() {
        return headers != null ? headers.toString() : "";
    }

    @Nullable
    @Override
    public ResponseBody body() {
        return responseBody;
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        return headers;
    }

    @Override
    public void close() throws IOException {
        Utils.closeQuietly(responseBody);
    }
}
