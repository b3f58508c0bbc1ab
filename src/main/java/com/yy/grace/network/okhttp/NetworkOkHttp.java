/*
 * Wraps one OkHttpClient as the network named okhttp, with timeouts in milliseconds and host
 * resolution through a resolver built from a Grace's Dns. Instances come either from a lazily made
 * process-wide default with no Grace, or from a builder that takes explicit timeouts and fills the
 * unset ones from a Grace. The Grace passed in is kept so that isEligible can tell, by identity,
 * whether this network belongs to a given client.
 */
package com.yy.grace.network.okhttp;

import androidx.annotation.Nullable;

import com.yy.grace.Grace;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Utils;
import com.yy.grace.network.cronet.CronetEngineForGrace.CronetEngineHostResolver;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class NetworkOkHttp implements NetworkConverter.Network {

    private final Grace mGrace;
    /**
     * Each instance builds its own client and therefore its own connection pool; OkHttp treats a
     * zero timeout as no timeout.
     */
    private final OkHttpClient mOkHttpClient;
    private static NetworkOkHttp sNetworkOkHttp;

    private NetworkOkHttp(Grace grace, int connectTimeout, int readTimeout, int writeTimeout) {
        mGrace = grace;
        // Hosts resolve through Grace's Dns, and through the system when it has none or no answer.
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .dns(new CronetEngineHostResolver(grace == null ? null : grace.getDns())::resolve)
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    @Override
    public String name() {
        return "okhttp";
    }

    @Override
    public void clearConnections() {
        // Closes this client's idle pooled connections, including those used by clients derived
        // from it with newBuilder, since they share the pool.
        mOkHttpClient.connectionPool().evictAll();
    }

    public boolean isEligible(Grace grace) {
        // Compares by identity: a different Grace with equal settings does not match, and the
        // default matches only null.
        return mGrace == grace;
    }

    /**
     * A builder whose timeouts start at zero again.
     */
    public NetworkOkHttpBuilder newNetwork() {
        return new NetworkOkHttpBuilder();
    }

    /**
     * The default has no Grace and zero timeouts.
     */
    public static NetworkOkHttp getDefault() {
        if (sNetworkOkHttp == null) {
            synchronized (NetworkOkHttp.class) {
                if (sNetworkOkHttp == null) {
                    sNetworkOkHttp = new NetworkOkHttp(null, 0, 0, 0);
                }
            }
        }
        return sNetworkOkHttp;
    }

    public static class NetworkOkHttpBuilder {

        private int mConnectTimeout;
        private int mReadTimeout;
        private int mWriteTimeout;

        private NetworkOkHttpBuilder() {
        }

        /**
         * A value of zero or less is ignored and leaves the earlier setting in place.
         */
        public NetworkOkHttpBuilder connectTimeout(long mills) {
            if (mills > 0) {
                // Values above Integer.MAX_VALUE milliseconds throw; e.g. 3_000_000_000 is refused
                // as too large.
                mConnectTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }

        public NetworkOkHttpBuilder readTimeout(long mills) {
            if (mills > 0) {
                mReadTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }

        public NetworkOkHttpBuilder writeTimeout(long mills) {
            if (mills > 0) {
                mWriteTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }

        /**
         * Only timeouts still unset are filled from Grace, so explicit builder values win.
         */
        public NetworkOkHttp build(@Nullable Grace grace) {
            if (grace != null) {
                if (mConnectTimeout <= 0) {
                    // E.g. connectTimeout(5000) with a Grace at 10_000 each gives 5000 for
                    // connect, 10_000 for read and 10_000 for write; with a null Grace, unset
                    // timeouts stay zero.
                    mConnectTimeout = grace.connectTimeoutMills();
                }
                if (mReadTimeout <= 0) {
                    mReadTimeout = grace.readTimeoutMills();
                }
                if (mWriteTimeout <= 0) {
                    mWriteTimeout = grace.writeTimeoutMills();
                }
            }
            return new NetworkOkHttp(grace, mConnectTimeout, mReadTimeout, mWriteTimeout);
        }
    }
}
