/*
 * Receives a socket's open, message, close and failure events; every method does nothing, so
 * subclasses override only what they need.
 */
package com.yy.grace;

public abstract class WebSocketListener {

    public void onOpen(WebSocket webSocket) {
    }

    public void onMessage(WebSocket webSocket, String text) {
    }

    public void onClosed(WebSocket webSocket, int code, String reason) {
    }

    public void onFailure(WebSocket webSocket, Throwable t) {
    }
}
