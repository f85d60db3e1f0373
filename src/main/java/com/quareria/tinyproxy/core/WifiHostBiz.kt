package com.quareria.tinyproxy.core

import android.content.Context
import android.net.wifi.WifiManager

/**
 * Reads the portable hotspot's state, which WifiManager keeps behind a hidden method.
 */
class WifiHostBiz(context: Context) {
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    fun isWifiApEnabled(): Boolean {
        return try {
            WifiManager::class.java.getMethod("isWifiApEnabled").invoke(wifiManager) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
