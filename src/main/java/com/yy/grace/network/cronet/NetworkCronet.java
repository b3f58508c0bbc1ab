/*
 * Exposes one Cronet engine wrapper as a NetworkConverter network, together with the connect, read
 * and write timeouts that CronetStack falls back to. A process-wide default instance is made from
 * a context with no Grace and zero timeouts. The builder makes separate instances, filling any
 * timeout still zero from a Grace before building. Each instance owns its own wrapper, so each
 * builds its own engine lazily and, with the cache on, gets its own cache directory.
 */
package com.yy.grace.network.cronet;

import android.content.Context;

import androidx.annotation.Nullable;

import com.yy.grace.Grace;
import com.yy.grace.NetworkConverter;
import com.yy.grace.Utils;

import java.util.concurrent.TimeUnit;

import org.chromium.net.ExperimentalCronetEngine;

public class NetworkCronet implements NetworkConverter.Network {

    private static final String TAG = "NetworkCronet";
    /**
     * Milliseconds; zero means no default was set, and CronetStack passes that zero on as it is.
     */
    int mConnectTimeout;
    int mReadTimeout;
    int mWriteTimeout;
    private final CronetEngineForGrace mEngineWrap;
    private static NetworkCronet sNetworkCronet;

    private NetworkCronet(Context context) {
        mEngineWrap = new CronetEngineForGrace(context, null);
    }

    private NetworkCronet(CronetEngineForGrace engineWrap) {
        mEngineWrap = engineWrap;
    }

    public CronetEngineForGrace getEngineWrap() {
        return mEngineWrap;
    }

    public ExperimentalCronetEngine getCronetEngine() {
        return mEngineWrap.getCronetEngine();
    }

    @Override
    public String name() {
        return "cronet";
    }

    @Override
    public void clearConnections() {
    }

    public boolean isEligible(Grace grace) {
        // Compared by identity, so the default instance only matches a null Grace.
        if (mEngineWrap.getGrace() != grace) {
            return false;
        }

        return true;
    }

    public NetworkCronetBuilder newNetwork() {
        // The new builder takes this instance's context and Grace but not its timeouts; build then
        // fills the zero timeouts from that Grace.
        return new NetworkCronetBuilder(mEngineWrap.getContext(), mEngineWrap.getGrace());
    }

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static NetworkCronet getDefault(Context context) {
        if (sNetworkCronet == null) {
            synchronized (NetworkCronet.class) {
                if (sNetworkCronet == null) {
                    sNetworkCronet = new NetworkCronet(context);
                }
            }
        }
        return sNetworkCronet;
    }

    public static NetworkCronetBuilder newBuilder(Context context) {
        // Makes a builder without a Grace; build(grace) can still supply one.
        return new NetworkCronetBuilder(context, null);
    }

    public static class NetworkCronetBuilder {

        private final Context mContext;
        private final Grace mGrace;

        private int mConnectTimeout;
        private int mReadTimeout;
        private int mWriteTimeout;

        private NetworkCronetBuilder(Context context, Grace grace) {
            mContext = context;
            mGrace = grace;
        }

        public NetworkCronetBuilder connectTimeout(long mills) {
            // Values of zero or less are ignored and keep the earlier setting; a positive value
            // goes through Utils.checkDuration and its result is stored.
            if (mills > 0) {
                mConnectTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }

        public NetworkCronetBuilder readTimeout(long mills) {
            if (mills > 0) {
                mReadTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }

        public NetworkCronetBuilder writeTimeout(long mills) {
            if (mills > 0) {
                mWriteTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            }
            return this;
        }


        /**
         * Explicit timeouts win, and only those still zero or less are taken from grace.
         * connectTimeout(5000) with a Grace default of 10000 keeps 5000, while an unset read
         * timeout takes the Grace value. A null grace changes nothing.
         */
        private NetworkCronetBuilder withGrace(Grace grace) {
            if (grace != null) {
                if (mConnectTimeout <= 0) {
                    mConnectTimeout = grace.connectTimeoutMills();
                }

                if (mReadTimeout <= 0) {
                    mReadTimeout = grace.readTimeoutMills();
                }

                if (mWriteTimeout <= 0) {
                    mWriteTimeout = grace.writeTimeoutMills();
                }
            }

            return this;
        }

        public NetworkCronet build() {
            // Uses the Grace given when the builder was made, which newBuilder(Context) leaves
            // null.
            return this.build(mGrace);
        }

        public NetworkCronet build(@Nullable Grace grace) {
            withGrace(grace);

            // Every build makes a new wrapper, so each network gets its own lazily built engine.
            NetworkCronet cronet = new NetworkCronet(new CronetEngineForGrace(mContext, grace));

            // Copied after withGrace, so the Grace defaults are included.
            cronet.mConnectTimeout = mConnectTimeout;
            cronet.mReadTimeout = mReadTimeout;
            cronet.mWriteTimeout = mWriteTimeout;

            return cronet;
        }
    }
}
