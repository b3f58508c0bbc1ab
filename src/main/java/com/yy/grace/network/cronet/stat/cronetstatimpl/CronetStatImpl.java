/*
 * Collects per-request details through abstract getters and logs them at info level through
 * Grace's ILog.
 */
package com.yy.grace.network.cronet.stat.cronetstatimpl;

import com.yy.grace.Grace;
import com.yy.grace.metric.BizTag;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Writes one statistics line for each finished Cronet request, on the given executor.
 */
public abstract class CronetStatImpl {

    private static final String TAG = "CronetStat";
    private final Executor mExecutor;

    public CronetStatImpl(Executor executor) {
        mExecutor = executor;
    }

    public abstract String method();

    public abstract boolean isRetry();

    public abstract String proxyUrl();

    public abstract BizTag bizTag();

    public abstract boolean failOver();

    public abstract Map<String, List<String>> requestHeaders();

    /**
     * The code is -1 when no response came; the error is null when the request succeeded.
     */
    public void onRequestFinished(final String url, final int code, final Throwable error,
            final long tookMills) {
        // The work moves to the executor so the caller is not held up by formatting or logging;
        // the getters are therefore called later, on that thread, and must still answer then.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The error prints through its toString, or as "null" on success; a code of -1
                // marks a request that got no response.
                Grace.getILog().i(TAG, "%s %s code: %d error: %s took: %d ms retry: %b "
                                + "proxy: %s failOver: %b headers: %s", method(), url, code, error,
                        tookMills, isRetry(), proxyUrl(), failOver(), requestHeaders());
            }
        });
    }
}
