/*
 * Lets Grace choose and run networks by name. Call asks the Factory for a Network by name, then
 * for that network's converter, and then converts the network into a NetCall using the request's
 * tags and the client's executor. The Factory can also clear all connections, or open connections
 * ahead of use for given hosts and the networks listed for each.
 */
package com.yy.grace;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Turns a network into the NetCall that runs one request on it.
 */
public interface NetworkConverter<T, N extends NetworkConverter.Network> {

    NetCall<T> convert(Grace grace, N network, RequestTags tags, Executor callbackExecutor);

    interface Network {

        String name();

        void clearConnections();
    }

    interface Factory {

        Network getNetwork(Grace grace, String name);

        <T> NetworkConverter<T, ? extends Network> convert(Grace grace, Network network);

        void clearConnections(Grace grace);

        void preConnectionStreams(Grace grace, int numStreams, List<HostNetWorkMap> hostNetWorkMaps);

        /**
         * A host and the networks whose connections to it are opened ahead of use.
         */
        class HostNetWorkMap {
            public String host;
            public List<Network> networkList;
        }
    }
}
