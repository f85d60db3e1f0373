/*
 * Numeric protocol codes stored in VmessBean.configType, where VMESS is 1.
 */
package com.quareria.tinyproxy.dto

enum class EConfigType(val value: Int) {
    VMESS(1),
    CUSTOM(2),
    SHADOWSOCKS(3),
    SOCKS(4),
    VLESS(5),
    TROJAN(6)
}
