/*
 * Plain data read from config JSON; both ports stay zero unless the JSON sets them.
 */
package com.yy.grace.networkinterceptor.ibigbossconfig;

/**
 * A host known to speak QUIC, with its port and alternate port.
 */
public class QuicHintItem {
    public String host;
    public int port;
    public int alternatePort;
}
