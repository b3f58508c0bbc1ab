/*
 * Sends text over an open socket and closes it with a code and a reason.
 */
package com.yy.grace;

public interface WebSocket {

    boolean send(String text);

    boolean close(int code, String reason);
}
