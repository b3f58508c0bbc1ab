/*
 * Wraps a content-type string exactly as given, with no parsing or checking; toString returns it
 * unchanged for networks to parse.
 */
package com.yy.grace;

public final class MediaType {

    private final String mValue;

    private MediaType(String value) {
        mValue = value;
    }

    public static MediaType parse(String value) {
        return new MediaType(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
