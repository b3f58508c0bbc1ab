/*
 * Abstracts one network's reply so calls and converters can read its status, headers and body
 * without knowing which network produced it. A response is Closeable, so whoever holds it must
 * close it; Call closes unsuccessful ones itself.
 */
package com.yy.grace;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * A response of any network: status, headers and body.
 */
public abstract class AbstractResponse implements Closeable {

    public abstract int code();

    public abstract boolean isSuccessful();

    public abstract String message();

    public abstract List<String> headers(String name);

    public abstract String header(String name);

    public abstract String header(String name, String defaultValue);

    public abstract String headersToString();

    public abstract ResponseBody body();

    public abstract Map<String, List<String>> getResponseHeaderFields();
}
