/*
 * Turns a network factory's converter into a NetCall for direct use in tests, and reads a response
 * body as UTF-8 text, always closing the response.
 */
package com.yy.grace;

import java.io.IOException;

import okio.Okio;

/**
 * Test helper: the NetCall a network factory gives, and a response's body as text.
 */
public final class NetCalls {

    @SuppressWarnings("unchecked")
    public static NetCall<String> netCall(NetworkConverter.Factory factory, Grace grace,
            NetworkConverter.Network network, RequestTags tags) {
        // Passing Runnable::run means anything handed to that argument runs at once on the calling
        // thread, so tests see results without waiting.
        return ((NetworkConverter) factory.convert(grace, network))
                .convert(grace, network, tags, Runnable::run);
    }

    public static String body(AbstractResponse response) throws IOException {
        try {
            return Okio.buffer(Okio.source(response.body().byteStream())).readUtf8();
        } finally {
            // Closing in finally releases the response even when reading throws.
            response.close();
        }
    }
}
