package com.quareria.tinyproxy

object AppConfig {
    /**
     * The type stored with each entry of the config list.
     */
    object EConfigType {
        const val custom = 0
        const val tiny = 1
        const val vmess = 2
    }
}
