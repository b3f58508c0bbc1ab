/*
 * Stand-in for Cronet's host resolver hook, which no served Cronet package has: the engine in
 * this folder asks it for every host it connects to.
 */
package org.chromium.net;

import java.net.InetAddress;
import java.util.List;

public interface HostResolver {

    List<InetAddress> resolve(String host);
}
