/*
 * Lets the client resolve host names itself; lookup throws UnknownHostException when it cannot.
 */
package com.yy.grace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface Dns {

    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
