/*
 * Stand-in for the Cronet engine (Chromium's network stack), which no served package offers with
 * HostResolver, logLevel or preConnectStreams. It hands the HTTP work to OkHttp: every lookup goes
 * through the builder's HostResolver, a disk cache lives in the storage path, HTTP/2 can be turned
 * off, and preConnectStreams opens a connection to each url. No QUIC stack is served here: QUIC
 * hints and options, the network quality estimator and the log level are accepted and not used.
 */
package org.chromium.net;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class ExperimentalCronetEngine {

    private final OkHttpClient mClient;

    private ExperimentalCronetEngine(OkHttpClient client) {
        mClient = client;
    }

    /**
     * The client that carries this engine's requests.
     */
    public OkHttpClient okHttpClient() {
        return mClient;
    }

    /**
     * Connects to each url in the background; the connection stays in the engine's pool.
     */
    public void preConnectStreams(int numStreams, String[] urls) {
        // numStreams is not used: exactly one HEAD request goes out per url.
        for (String url : urls) {
            mClient.newCall(new Request.Builder().url(url).head().build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
    }

    public static class Builder {
        public static final int HTTP_CACHE_DISK = 1;

        private final OkHttpClient.Builder mClient = new OkHttpClient.Builder();
        private String mStoragePath;

        /**
         * The context is ignored here, while Cronet's builder keeps it to load its implementation.
         */
        public Builder(Context context) {
        }

        public Builder setStoragePath(String path) {
            mStoragePath = path;
            return this;
        }

        public Builder enableHttpCache(int cacheMode, long maxSize) {
            // Only the disk mode adds a cache here, so Cronet's in-memory mode gives no cache;
            // Cronet also rejects a disk cache when no storage path was set.
            if (cacheMode == HTTP_CACHE_DISK) {
                mClient.cache(new Cache(new File(mStoragePath), maxSize));
            }
            return this;
        }

        public Builder addQuicHint(String host, int port, int alternatePort) {
            return this;
        }

        public Builder enableHttp2(boolean value) {
            if (!value) {
                mClient.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            }
            return this;
        }

        public Builder enableQuic(boolean value) {
            return this;
        }

        public Builder enableNetworkQualityEstimator(boolean value) {
            return this;
        }

        public Builder logLevel(int level) {
            return this;
        }

        public Builder setExperimentalOptions(String options) {
            return this;
        }

        /**
         * A host the resolver has no address for fails as unknown.
         */
        public Builder hostResolver(final HostResolver resolver) {
            mClient.dns(host -> {
                List<InetAddress> addresses = resolver.resolve(host);
                if (addresses == null || addresses.isEmpty()) {
                    throw new UnknownHostException(host);
                }
                return addresses;
            });
            return this;
        }

        public ExperimentalCronetEngine build() {
            return new ExperimentalCronetEngine(mClient.build());
        }
    }
}
