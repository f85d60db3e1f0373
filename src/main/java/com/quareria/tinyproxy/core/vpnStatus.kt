package com.quareria.tinyproxy.core

/**
 * Process-wide engine state: isRunn while a VPN runs, vpn_mode "0" for the Tiny engine, "1" for V.
 */
object vpnStatus {
    @Volatile
    var isRunn = false
    var vpn_mode = ""
}
