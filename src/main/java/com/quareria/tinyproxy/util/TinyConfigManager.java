package com.quareria.tinyproxy.util;

import com.quareria.tinyproxy.dto.TinyConfig;

/**
 * Holds the config list in memory; TinyActivity and MainRecyclerAdapter save it as "TINY_CONFIG".
 */
public class TinyConfigManager {
    public static TinyConfig configs = new TinyConfig();

    public static TinyConfig getConfigs() {
        return configs;
    }

    public static void setTinyConfig(TinyConfig tinyConfig) {
        if (tinyConfig != null) {
            configs = tinyConfig;
        }
    }
}
