/*
 * Holds one process-wide CronetConfig that readers fetch and setCronetConfig replaces whole.
 * Because the field is volatile, another thread sees a swap at once, while a reader keeps the
 * instance it already fetched.
 */
package com.yy.grace.networkinterceptor.flowdispatcher.config;

import com.google.gson.Gson;
import com.yy.grace.networkinterceptor.ibigbossconfig.CronetConfig;

/**
 * The network settings the app hands in; defaults until it does.
 */
public final class NetworkConfig {

    private static volatile CronetConfig sCronetConfig = new CronetConfig();

    private NetworkConfig() {
    }

    public static CronetConfig cronetConfig() {
        return sCronetConfig;
    }

    /**
     * Engines built after this call use the config parsed from the JSON.
     */
    public static void setCronetConfig(String json) {
        // Gson fills a new CronetConfig, so a key absent from the JSON keeps that field's
        // initializer. For example, "{}" restores the defaults.
        sCronetConfig = new Gson().fromJson(json, CronetConfig.class);
    }
}
