/*
 * Carries a reply's content type, length and Okio source, as built by a network. byteStream() is a
 * view over that same source, so bytes read from it are consumed from the source. close() closes
 * the source and ignores errors.
 */
package com.yy.grace;

import java.io.Closeable;
import java.io.InputStream;

import okio.BufferedSource;

public final class ResponseBody implements Closeable {

    private final MediaType mContentType;
    private final long mContentLength;
    private final BufferedSource mSource;

    private ResponseBody(MediaType contentType, long contentLength, BufferedSource source) {
        mContentType = contentType;
        mContentLength = contentLength;
        mSource = source;
    }

    /**
     * The content length is -1 when the response does not give one.
     */
    public static ResponseBody create(MediaType contentType, long contentLength,
            BufferedSource source) {
        return new ResponseBody(contentType, contentLength, source);
    }

    public MediaType contentType() {
        return mContentType;
    }

    public long contentLength() {
        return mContentLength;
    }

    public InputStream byteStream() {
        return mSource.inputStream();
    }

    @Override
    public void close() {
        // Errors are swallowed, so close() never throws.
        Utils.closeQuietly(mSource);
    }
}
