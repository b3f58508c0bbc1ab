/*
 * Runs requests on one network, either blocking or reporting to a callback, and opens web sockets.
 * Call creates one per run and stops it through cancel().
 */
package com.yy.grace;

import java.io.IOException;

/**
 * One request over one network.
 */
public interface NetCall<T> {

    AbstractResponse executeRequest(Request<T> request) throws IOException;

    void executeRequest(Request<T> request, OnAbstractResponseCallback callback);

    WebSocket newWorkSocket(Request<T> request, WebSocketListener listener) throws IOException;

    void cancel();

    void disconnect();

    interface OnAbstractResponseCallback {

        void onAbstractResponse(AbstractResponse response);

        void onFail(Throwable t);
    }
}
