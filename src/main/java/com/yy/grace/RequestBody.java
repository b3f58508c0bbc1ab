/*
 * Writes a request's bytes to an Okio sink on demand, together with the body's content type.
 */
package com.yy.grace;

import java.io.IOException;

import okio.BufferedSink;

public abstract class RequestBody {

    public abstract MediaType contentType();

    public abstract void writeTo(BufferedSink sink) throws IOException;

    public static RequestBody create(final MediaType contentType, final String content) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return contentType;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writes the whole string as UTF-8 on every call, so the body can be written more
                // than once; a null content type is passed on as null.
                sink.writeUtf8(content);
            }
        };
    }
}
