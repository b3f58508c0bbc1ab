/*
 * Holds a cache flag and any tag objects, both fixed at construction; tag(Class) scans the tags in
 * order.
 */
package com.yy.grace;

/**
 * Values a request carries to its network, looked up by their class.
 */
public class RequestTags {

    private final boolean mEnableCache;
    private final Object[] mTags;

    public RequestTags(boolean enableCache, Object... tags) {
        mEnableCache = enableCache;
        mTags = tags;
    }

    public boolean enableCache() {
        return mEnableCache;
    }

    /**
     * The first tag of the given class, or null.
     */
    public <T> T tag(Class<T> type) {
        // Order matters: with tags (a BizTag, "x"), tag(Object.class) returns the BizTag because
        // it comes first; with no tags, the result is null.
        for (Object tag : mTags) {
            if (type.isInstance(tag)) {
                return type.cast(tag);
            }
        }
        return null;
    }
}
