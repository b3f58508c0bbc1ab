/*
 * Runs one request for a result of type T, either blocking on the caller's thread or on the
 * client's executor with a callback. Each run passes the request through every converter factory's
 * request converter in list order and takes the first response converter found. It then resolves
 * the named network, builds a NetCall from it and executes. An unsuccessful reply is closed and
 * thrown; a successful one is handed, with its body, to the response converter. The live NetCall
 * is kept in a volatile field so that cancel() from another thread can reach it.
 */
package com.yy.grace;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * One run of a request: request converter, network, response converter.
 */
public class Call<T> {

    private final Grace mGrace;
    private final Request<T> mRequest;
    private final Type mType;
    private volatile boolean mCanceled;
    private volatile NetCall<T> mNetCall;

    Call(Grace grace, Request<T> request, Type type) {
        mGrace = grace;
        mRequest = request;
        mType = type;
    }

    public Request<T> request() {
        return mRequest;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public void cancel() {
        mCanceled = true;
        // Read once into a local so that a concurrent run() replacing the field cannot change it
        // between the null check and the call; before a NetCall exists, only the flag is set.
        NetCall<T> netCall = mNetCall;
        if (netCall != null) {
            netCall.cancel();
        }
    }

    public T execute() throws IOException {
        return run(null);
    }

    /**
     * Runs on Grace's executor and reports the result or the failure to the callback.
     */
    public void enqueue(final Callback<T> callback) {
        mGrace.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    // The callback is passed in so converters can report to it while converting;
                    // any exception, checked or not, ends up in onFailure instead.
                    result = Call.this.run(callback);
                } catch (Throwable t) {
                    callback.onFailure(Call.this, t);
                    return;
                }
                callback.onResponse(Call.this, result);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private T run(Callback<T> callback) throws IOException {
        Request<T> request = mRequest;
        Converter responseConverter = null;
        for (Converter.Factory factory : mGrace.mConverterFactories) {
            Converter requestConverter = factory.requestConverter(mType);
            if (requestConverter != null) {
                request = (Request<T>) requestConverter.convert(request, this, callback, null);
            }
            if (responseConverter == null) {
                responseConverter = factory.responseConverter(mType);
            }
        }
        if (responseConverter == null) {
            throw new IllegalArgumentException("No converter for " + mType);
        }

        String name = request.network() != null ? request.network() : "okhttp";
        NetworkConverter.Network network = mGrace.mNetworkFactory.getNetwork(mGrace, name);
        if (network == null) {
            throw new IOException("No network named " + name);
        }
        NetworkConverter converter = mGrace.mNetworkFactory.convert(mGrace, network);
        mNetCall = converter.convert(mGrace, network, request.tags(), mGrace.getExecutor());

        AbstractResponse response = mNetCall.executeRequest(request);
        if (!response.isSuccessful()) {
            Utils.closeQuietly(response);
            throw new IOException("Unexpected response code " + response.code());
        }
        return (T) responseConverter.convert(response.body(), this, callback, response);
    }
}
