/*
 * Plain data filled from JSON. A fresh instance has cache off, HTTP/2 on, and a QuicConfig with
 * QUIC off and no options or hints.
 */
package com.yy.grace.networkinterceptor.ibigbossconfig;

import java.util.ArrayList;

/**
 * How the Cronet engine is built. Field names are the keys of the config JSON.
 */
public class CronetConfig {
    public boolean enableCache;
    public boolean enableHttp2 = true;
    public QuicConfig quicConfig = new QuicConfig();

    public static class QuicConfig {
        public boolean enable;
        /**
         * A JSON object of QUIC options, such as {"idle_connection_timeout_seconds":300}.
         */
        public String quicOptionsMap;
        public ArrayList<QuicHintItem> quicHint;
    }
}
