package com.quareria.tinyproxy.core

/**
 * Process-wide engine state: isRunning while a VPN runs, vpn_mode "0" for the Tiny engine, "1" for V.
 */
object vpnStatus {
    @Volatile
    var isRunning = false
    var vpn_mode = ""
}
