/*
 * Receives a pre-connect's outcome: the url when it succeeds, otherwise the failure.
 */
package com.yy.grace.network.okhttp;

import org.jetbrains.annotations.NotNull;

public interface PreConnectCallback {

    void connectCompleted(@NotNull String url);

    void connectFailed(@NotNull Throwable exception);
}
