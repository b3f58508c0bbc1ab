/*
 * Holds a client's fixed settings (Dns, three timeouts in milliseconds, executor, network factory)
 * plus process-wide statics for the app context, debug flag and log sink. A Builder gathers the
 * settings, and build() writes the statics and creates the instance. Calls come from newCall and
 * read the settings, the network factory and the converter list through package-private fields.
 * The converter list is a fixed one-element list holding the file converter, so every call goes
 * through it.
 */
package com.yy.grace;

import android.content.Context;
import android.util.Log;

import com.yy.grace.converter.file.FileConverterFactory;
import com.yy.grace.network.DefaultNetworkFactory;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The client: its settings, its networks and the converters its calls run through.
 */
public class Grace {

    private static Context sContext;
    private static boolean sDebug;
    /**
     * Default log sink, writing to the Android log until a Builder with an iLog replaces it.
     */
    private static ILog sILog = new ILog() {
        @Override
        public void i(String tag, String format, Object... args) {
            Log.i(tag, format(format, args));
        }

        @Override
        public void d(String tag, String format, Object... args) {
            Log.d(tag, format(format, args));
        }

        @Override
        public void e(String tag, String format, Object... args) {
            Log.e(tag, format(format, args));
        }

        // A message without arguments is written as it is, even when it holds a '%'.
        private String format(String format, Object... args) {
            return args == null || args.length == 0 ? format : String.format(format, args);
        }
    };

    final NetworkConverter.Factory mNetworkFactory;
    /**
     * An immutable singleton list, so adding a factory throws; each Grace gets its own
     * FileConverterFactory instance.
     */
    final List<Converter.Factory> mConverterFactories =
            Collections.<Converter.Factory>singletonList(new FileConverterFactory());
    private final Dns mDns;
    private final int mConnectTimeout;
    private final int mReadTimeout;
    private final int mWriteTimeout;
    private final Executor mExecutor;

    private Grace(Builder builder) {
        mNetworkFactory = builder.mNetworkFactory;
        mDns = builder.mDns;
        mConnectTimeout = builder.mConnectTimeout;
        mReadTimeout = builder.mReadTimeout;
        mWriteTimeout = builder.mWriteTimeout;
        mExecutor = builder.mExecutor;
    }

    public static Context getContext() {
        return sContext;
    }

    public static ILog getILog() {
        return sILog;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    public Dns getDns() {
        return mDns;
    }

    public int connectTimeoutMills() {
        return mConnectTimeout;
    }

    public int readTimeoutMills() {
        return mReadTimeout;
    }

    public int writeTimeoutMills() {
        return mWriteTimeout;
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    public <T> Call<T> newCall(Request<T> request, Type type) {
        return new Call<>(this, request, type);
    }

    /**
     * Context, log and debug flag are process-wide: the last Grace built sets them.
     */
    public static class Builder {
        private final Context mContext;
        private ILog mILog;
        private boolean mDebug;
        private Dns mDns;
        /**
         * Ten seconds each is the default when a setter is never called; an explicit zero passes
         * checkDuration and is kept as zero.
         */
        private int mConnectTimeout = 10_000;
        private int mReadTimeout = 10_000;
        private int mWriteTimeout = 10_000;
        /**
         * A new cached pool is made for each Builder, so two Graces built without executor() use
         * separate threads.
         */
        private Executor mExecutor = Executors.newCachedThreadPool();
        private NetworkConverter.Factory mNetworkFactory = new DefaultNetworkFactory();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder iLog(ILog iLog) {
            mILog = iLog;
            return this;
        }

        public Builder debug(boolean debug) {
            mDebug = debug;
            return this;
        }

        public Builder dns(Dns dns) {
            mDns = dns;
            return this;
        }

        /**
         * The value is in milliseconds; a negative value or one above Integer.MAX_VALUE throws
         * IllegalArgumentException, e.g. -1 gives "timeout < 0".
         */
        public Builder connectTimeout(long mills) {
            mConnectTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder readTimeout(long mills) {
            mReadTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder writeTimeout(long mills) {
            mWriteTimeout = Utils.checkDuration("timeout", mills, TimeUnit.MILLISECONDS);
            return this;
        }

        public Builder executor(Executor executor) {
            mExecutor = executor;
            return this;
        }

        public Builder networkFactory(NetworkConverter.Factory networkFactory) {
            mNetworkFactory = networkFactory;
            return this;
        }

        public Grace build() {
            // Needs a non-null context; storing the application context keeps the static from
            // holding on to a shorter-lived one.
            sContext = mContext.getApplicationContext();
            sDebug = mDebug;
            // A null iLog keeps whatever sink is already in place, whether the default or one from
            // an earlier build.
            if (mILog != null) {
                sILog = mILog;
            }
            return new Grace(this);
        }
    }
}
