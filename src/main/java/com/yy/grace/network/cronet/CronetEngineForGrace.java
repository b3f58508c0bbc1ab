/*
 * Lazily builds one Cronet engine per wrapper from the network configuration. The engine gets an
 * optional disk HTTP cache in its own subdirectory, QUIC hints, HTTP/2 and QUIC switches, extra
 * QUIC options sent as experimental JSON, and a host resolver that asks the Grace DNS before the
 * system lookup. getCronetEngine reads the config and parses the QUIC options before it calls
 * newBuilder, because newBuilder reads both fields. The wrapper holds the application context only
 * through a weak reference. Equality and hash code use the context and the Grace, never the
 * engine.
 */
package com.yy.grace.network.cronet;

import android.content.Context;

import com.google.gson.Gson;
import com.yy.grace.Dns;
import com.yy.grace.Grace;
import com.yy.grace.networkinterceptor.flowdispatcher.config.NetworkConfig;
import com.yy.grace.networkinterceptor.flowdispatcher.util.StringUtils;
import com.yy.grace.networkinterceptor.ibigbossconfig.CronetConfig;
import com.yy.grace.networkinterceptor.ibigbossconfig.QuicHintItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.HostResolver;
import org.json.JSONException;
import org.json.JSONObject;

public class CronetEngineForGrace {

    /**
     * cache 最大空间 10M
     */
    private static final int MAX_SIZE = 10 * 1024 * 1024;

    // 每个引擎使用独立的缓存子目录
    private static final AtomicInteger CACHE_INDEX = new AtomicInteger(0);

    /**
     * Parsed QUIC options; stays null when the config string is empty or exactly "{}", and
     * newBuilder then adds no experimental options.
     */
    private HashMap<String, Object> mQuicOptions;

    /**
     * Config snapshot taken on the first engine build; newBuilder reads it, so it is null until
     * getCronetEngine has run.
     */
    private CronetConfig mCronetConfig;
    /**
     * Volatile so that the double-checked build in getCronetEngine hands a fully built engine to
     * other threads.
     */
    private volatile ExperimentalCronetEngine mCronetEngine;

    /**
     * Keeps the application context rather than the caller's context; null when the wrapper was
     * made with a null context.
     */
    private final WeakReference<Context> mContext;

    private final Grace mGrace;

    /**
     * grace may be null, and then the resolver has no DNS and only the system lookup is used.
     */
    CronetEngineForGrace(Context context, Grace grace) {
        mContext = context == null ? null : new WeakReference<>(context.getApplicationContext());
        mGrace = grace;
    }

    public Context getContext() {
        return mContext == null ? null : mContext.get();
    }

    public Grace getGrace() {
        return mGrace;
    }

    /**
     * Builds the engine at most once per wrapper, with a second null check under the instance
     * lock; every later call returns the same engine.
     */
    public ExperimentalCronetEngine getCronetEngine() {
        if (mCronetEngine == null) {
            synchronized (this) {
                if (mCronetEngine == null) {
                    // The config is read only here, so later config changes do not reach an engine
                    // that is already built.
                    mCronetConfig = NetworkConfig.cronetConfig();

                    String quicOptions = "{}";
                    if (StringUtils.isNotEmpty(mCronetConfig.quicConfig.quicOptionsMap)) {
                        quicOptions = mCronetConfig.quicConfig.quicOptionsMap;
                    }
                    if (!"{}".equalsIgnoreCase(quicOptions)) {
                        mQuicOptions = new Gson().fromJson(quicOptions, HashMap.class);
                    }

                    // Must come after mCronetConfig and mQuicOptions are set, because newBuilder
                    // reads both.
                    ExperimentalCronetEngine.Builder builder = newBuilder(getContext());

                    Dns dns = mGrace == null ? null : mGrace.getDns();
                    builder.hostResolver(new CronetEngineHostResolver(dns));

                    mCronetEngine = builder.build();
                }
            }
        }

        return mCronetEngine;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CronetEngineForGrace that = (CronetEngineForGrace) o;

        // Contexts are compared through the weak reference, so two wrappers whose contexts are
        // both gone compare as equal on this part.
        if (getContext() != null ? !getContext().equals(that.getContext()) :
                that.getContext() != null) {
            return false;
        }

        return mGrace != null ? mGrace.equals(that.mGrace) : that.mGrace == null;
    }

    @Override
    public int hashCode() {
        int result = getContext() != null ? getContext().hashCode() : 0;
        result = 31 * result + (mGrace != null ? mGrace.hashCode() : 0);
        return result;
    }

    private String getInternalCachePath(Context context) {
        // The counter is static, so it counts across all wrappers, and it is only taken when the
        // cache is enabled. The first engine uses cacheDir/cronet/, and the third gets
        // cacheDir/cronet/2/.
        int cacheIndex = CACHE_INDEX.getAndIncrement();
        String path = (cacheIndex == 0 ? "" : cacheIndex + File.separator);
        return context.getCacheDir().getAbsolutePath() + File.separator + "cronet" + File.separator +
                path;
    }

    private ExperimentalCronetEngine.Builder newBuilder(Context context) {
        ExperimentalCronetEngine.Builder builder = new ExperimentalCronetEngine.Builder(context);

        if (mCronetConfig.enableCache) {
            // 初始化HttpCache！
            String path = getInternalCachePath(context);
            File file = new File(path);

            // An existing directory is reused as it is and only logged.
            if (!file.exists()) {
                file.mkdirs();
            } else {
                Grace.getILog().d("CronetEngineForGrace", "build engine, path: %s is exists", path);
            }

            builder.setStoragePath(file.getPath());
            builder.enableHttpCache(ExperimentalCronetEngine.Builder.HTTP_CACHE_DISK, MAX_SIZE);
        }

        ArrayList<QuicHintItem> quicHintItems = mCronetConfig.quicConfig.quicHint;
        if (quicHintItems != null) {
            for (QuicHintItem quicHintItem : quicHintItems) {
                // Hints without a host are skipped; their ports are passed on unchecked.
                if (StringUtils.isNotEmpty(quicHintItem.host)) {
                    builder.addQuicHint(
                            quicHintItem.host, quicHintItem.port, quicHintItem.alternatePort);
                }
            }
        }

        builder.enableHttp2(mCronetConfig.enableHttp2)
                .enableQuic(mCronetConfig.quicConfig.enable)
                .enableNetworkQualityEstimator(true)
                .logLevel(Grace.isDebug() ? -1 : 3);

        // All options are nested under a "QUIC" key, so {"k":"v"} is sent as {"QUIC":{"k":"v"}}.
        if (mQuicOptions != null && mQuicOptions.size() > 0) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : mQuicOptions.entrySet()) {
                try {
                    // An entry that JSONObject rejects is printed and skipped, and the remaining
                    // entries are still added.
                    json.putOpt(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                JSONObject experimentalOptions = new JSONObject().putOpt("QUIC", json);
                builder.setExperimentalOptions(experimentalOptions.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return builder;
    }

    /**
     * Bridges the Grace Dns into Cronet's host resolution, falling back to the system resolver.
     */
    public static class CronetEngineHostResolver implements HostResolver {

        private final Dns mGraceDns;

        public CronetEngineHostResolver(Dns dns) {
            mGraceDns = dns;
        }

        public synchronized Dns getDns() {
            return mGraceDns;
        }

        @Override
        public List<InetAddress> resolve(String host) {
            // The Grace DNS goes first, and a null or empty answer falls back to the system
            // lookup. If the Grace DNS throws, the system lookup is not tried and the empty list
            // is returned.
            List<InetAddress> list = new ArrayList<>();
            try {
                if (mGraceDns != null) {
                    list = mGraceDns.lookup(host);
                }
                if (list == null || list.isEmpty()) {
                    list = okhttp3.Dns.SYSTEM.lookup(host);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // Never null, so that a host neither lookup knows fails as unknown.
            return list != null ? list : new ArrayList<InetAddress>();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CronetEngineHostResolver that = (CronetEngineHostResolver) o;

            // Two resolvers are equal when their Dns objects are equal, or when both have none.
            return mGraceDns != null ? mGraceDns.equals(that.mGraceDns) : that.mGraceDns == null;
        }

        @Override
        public int hashCode() {
            return mGraceDns != null ? mGraceDns.hashCode() : 0;
        }
    }
}
