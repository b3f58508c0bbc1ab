/*
 * Holds one flag fixed at construction; a request carries it in RequestTags, where
 * tag(BizTag.class) finds it.
 */
package com.yy.grace.metric;

/**
 * A request's business tag; failOver marks a request sent again on another route.
 */
public class BizTag {

    private final boolean mFailOver;

    public BizTag(boolean failOver) {
        mFailOver = failOver;
    }

    public boolean getFailOver() {
        return mFailOver;
    }
}
