/*
 * Gives a Cronet statistics base class the method, the headers and the business tag of one
 * request, and passes the executor on to it.
 */
package com.yy.grace.network.cronet;

import com.yy.grace.RequestTags;
import com.yy.grace.metric.BizTag;
import com.yy.grace.network.cronet.stat.cronetstatimpl.CronetStatImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class CronetFinishListener extends CronetStatImpl {

    private String method;
    private RequestTags requestTags;
    private Map<String, List<String>> requestHeaders;

    public CronetFinishListener(String method, RequestTags requestTags,
            Map<String, List<String>> requestHeaders, Executor executor) {
        super(executor);
        this.method = method;
        this.requestTags = requestTags;
        this.requestHeaders = requestHeaders;
    }

    @Override public String method() {
        return method;
    }

    /**
     * This listener always reports a first attempt without a proxy.
     */
    @Override public boolean isRetry() {
        return false;
    }

    @Override public String proxyUrl() {
        return null;
    }

    @Override public BizTag bizTag() {
        // requestTags is dereferenced without a null check, so it must not be null.
        return requestTags.tag(BizTag.class);
    }

    @Override public boolean failOver() {
        // Fail-over is off when no BizTag is attached.
        BizTag bizTag = bizTag();
        return bizTag != null && bizTag.getFailOver();
    }

    @Override public Map<String, List<String>> requestHeaders() {
        return requestHeaders;
    }
}
