/*
 * Holds the V engine's server list, its subscription list and an index that defaults to -1.
 * V2RayVpnService turns a VmessBean into a core outbound, and configType decides which of the
 * bean's fields are used.
 */
package com.quareria.tinyproxy.dto

/**
 * The V engine's servers and subscriptions, saved by AngConfigManager.
 */
data class AngConfig(var index: Int = -1,
                     var vmess: ArrayList<VmessBean> = ArrayList(),
                     var subItem: ArrayList<SubItemBean> = ArrayList()) {
    /**
     * The meaning of each field depends on configType: id is the user id for VMess and VLESS, the
     * password for Shadowsocks and Trojan, and the user name for SOCKS, whose password is kept in
     * security.
     */
    data class VmessBean(var guid: String = "",
                         var address: String = "",
                         var port: Int = 0,
                         var id: String = "",
                         var alterId: Int = 0,
                         var security: String = "",
                         var network: String = "",
                         var remarks: String = "",
                         var headerType: String = "",
                         var requestHost: String = "",
                         var path: String = "",
                         var streamSecurity: String = "",
                         var configType: Int = EConfigType.VMESS.value,
                         var configVersion: Int = 2,
                         var testResult: String = "",
                         var subid: String = "",
                         var encryption: String = "",
                         var flow: String = "",
                         var allowlnsecure: Boolean = false)

    /**
     * A subscription entry; enable defaults to true.
     */
    data class SubItemBean(var id: String = "",
                           var remarks: String = "",
                           var url: String = "",
                           var enable: Boolean = true)
}
