/*
 * Writes a connection status report into an activity's log view. The class is a function applied
 * to a TinyActivity, and each line goes out through onLogReceived. Besides the values passed to
 * the constructor, it reads only Build.MODEL, the v2ray core version and string resources. The
 * detailed device and server block is printed only when vpnStatus.vpn_mode is "1". In every case
 * it then logs the app name with the connected text and calls updateNetwork.
 */
package com.quareria.tinyproxy.ui

import android.os.Build
import android.text.TextUtils
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.EConfigType
import libv2ray.Libv2ray

/**
 * 打印日志
 */
internal class TinyActivityLogsUiTask(
    private val outer: TinyActivityLogsTask,
    private val filePath: String,
    private val release: String,
    private val appVersion: String,
    private val apn: String?,
    private val localIp: String,
    private val v2Address: String?,
    private val httpsIp: String?,
    private val httpsPort: String?,
    private val httpsFirst: String,
    private val appName: String,
    private val v2Port: String?,
    private val v2DnsIp: String?,
    private val v2ConfigType: String?,
    private val v2Method: String?,
    private val v2Pass: String?,
    private val v2User: String?,
    private val v2Id: String?,
    private val v2AlterId: String?,
    private val v2Security: String?,
    private val v2Encryption: String?,
    private val v2Network: String?,
    private val v2HeaderType: String?,
    private val v2RequestHost: String?,
    private val v2Path: String?,
    private val v2StreamSecurity: String,
    private val v2Flow: String?,
    private val v2AllowInsecure: String?,
) : (TinyActivity) -> Unit {
    /**
     * The parameter is not used. Lines are sent to outer.activity instead.
     */
    override fun invoke(it: TinyActivity) {
        val activity = outer.activity
        // The mode is compared as a string. Any value other than "1" skips straight to the
        // connected message.
        if (vpnStatus.vpn_mode == "1") {
            activity.onLogReceived("TinyProxy、 程序需保持后台、")
            activity.onLogReceived(String.format("当前VPN类型: %s", "V2ray"))
            activity.onLogReceived(String.format("配置文件 √ \n%s", filePath))
            activity.onLogReceived(String.format("手机型号: %s", Build.MODEL))
            activity.onLogReceived(String.format("安卓版本: %s", release))
            activity.onLogReceived(String.format("软件版本: %s", appVersion))
            activity.onLogReceived(String.format("V2RAY内核版本: \n%s\n", Libv2ray.checkVersionX()))
            activity.onLogReceived(String.format("APN接入点: %s", apn))
            activity.onLogReceived(String.format("内网-IP: %s", localIp))

            // A null or empty v2Address means there is no server section to print. Only the HTTPS
            // proxy lines can then appear, through the else branch.
            if (!TextUtils.isEmpty(v2Address)) {
                if (!TextUtils.isEmpty(httpsIp)) {
                    //https
                    activity.onLogReceived(String.format("代理-IP: %s", httpsIp+":"+httpsPort))
                    activity.onLogReceived(String.format("HTTPS模块: \n%s\r\n", httpsFirst))
                }

                if (!TextUtils.isEmpty(appName)) {
                    //代理应用
                    activity.onLogReceived(String.format("放行应用: \n%s\r\n", appName))
                }

                activity.onLogReceived(String.format("服务器-IP: %s", v2Address))
                activity.onLogReceived(String.format("服务器-端口: %s", v2Port))

                // A null or empty DNS entry is shown as 1.1.1.1. This changes only the log text,
                // not any setting.
                if (TextUtils.isEmpty(v2DnsIp)) {
                    activity.onLogReceived(String.format("DNS: %s", "1.1.1.1"))
                } else {
                    activity.onLogReceived(String.format("DNS: %s", v2DnsIp))
                }

                // Types are matched against the string form of each EConfigType value, so
                // v2ConfigType must hold that number as text. Shadowsocks, socks and trojan print
                // only their own credentials. Every other type falls into the ID and transport
                // branch below.
                if (v2ConfigType == EConfigType.SHADOWSOCKS.value.toString()) {
                    activity.onLogReceived(String.format("加密方式: %s", v2Method))
                    activity.onLogReceived(String.format("通讯密钥: %s", v2Pass))
                } else if (v2ConfigType == EConfigType.SOCKS.value.toString()) {
                    activity.onLogReceived(String.format("用户名: %s", v2User))
                    activity.onLogReceived(String.format("用户密码: %s", v2Pass))
                } else if (v2ConfigType == EConfigType.TROJAN.value.toString()) {
                    activity.onLogReceived(String.format("通讯密钥: %s", v2Pass))
                } else {
                    activity.onLogReceived(String.format("用户ID: %s", v2Id))
                    activity.onLogReceived(String.format("额外ID: %s", v2AlterId))
                    // Inside this branch only the cipher source differs: VMess uses v2Security and
                    // VLESS uses v2Encryption. Any other type prints no cipher line here.
                    if (v2ConfigType == EConfigType.VMESS.value.toString()) {
                        activity.onLogReceived(String.format("加密方式: %s", v2Security))
                    } else if (v2ConfigType == EConfigType.VLESS.value.toString()) {
                        activity.onLogReceived(String.format("加密方式: %s", v2Encryption))
                    }

                    activity.onLogReceived(String.format("传输协议: %s", v2Network))
                    activity.onLogReceived(String.format("伪装类型: %s", v2HeaderType))
                    activity.onLogReceived(String.format("伪装域名: %s", v2RequestHost))
                    activity.onLogReceived(String.format("path(路径): %s", v2Path))
                    activity.onLogReceived(String.format("底层传输安全: %s", v2StreamSecurity))
                    // trim() ignores surrounding spaces, but the match is case-sensitive. So "
                    // xtls " prints the flow line and "XTLS" does not.
                    if (v2StreamSecurity.trim().toString() == "xtls") {
                        activity.onLogReceived(String.format("流控: %s", v2Flow))
                    }
                    activity.onLogReceived(String.format("允许不安全连接: %s", v2AllowInsecure))
                }

                // The type name is printed last. A value that matches none of the five branches
                // prints no type line.
                if (v2ConfigType == EConfigType.VMESS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "vmess"))
                } else if (v2ConfigType == EConfigType.SHADOWSOCKS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "shadowsocks"))
                } else if (v2ConfigType == EConfigType.SOCKS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "socks"))
                } else if (v2ConfigType == EConfigType.VLESS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "vless"))
                } else if (v2ConfigType == EConfigType.TROJAN.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "torjan"))
                }

            } else {
                if (!TextUtils.isEmpty(httpsIp)) {
                    //https
                    activity.onLogReceived(String.format("代理-IP: %s", httpsIp+":"+httpsPort))
                    activity.onLogReceived(String.format("HTTPS模块: \n%s\r\n", httpsFirst))
                }
            }
        }
        // This runs outside the vpn_mode check. The connected message and the network refresh
        // therefore happen even when no details were logged.
        activity.onLogReceived(
            activity.getString(R.string.app_name) + activity.getString(
                R.string.connected
            )
        )
        activity.updateNetwork()
    }
}
