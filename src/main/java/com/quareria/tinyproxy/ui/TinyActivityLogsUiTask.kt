package com.quareria.tinyproxy.ui

import android.os.Build
import android.text.TextUtils
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.EConfigType
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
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
    private val v2Address: Ref.ObjectRef<String?>,
    private val httpsIp: Ref.ObjectRef<String?>,
    private val httpsPort: Ref.ObjectRef<String?>,
    private val httpsFirst: Ref.ObjectRef<String>,
    private val appName: Ref.ObjectRef<String>,
    private val v2Port: Ref.ObjectRef<String?>,
    private val v2DnsIp: Ref.ObjectRef<String?>,
    private val v2ConfigType: Ref.ObjectRef<String?>,
    private val v2Method: Ref.ObjectRef<String?>,
    private val v2Pass: Ref.ObjectRef<String?>,
    private val v2User: Ref.ObjectRef<String?>,
    private val v2Id: Ref.ObjectRef<String?>,
    private val v2AlterId: Ref.ObjectRef<String?>,
    private val v2Security: Ref.ObjectRef<String?>,
    private val v2Encryption: Ref.ObjectRef<String?>,
    private val v2Network: Ref.ObjectRef<String?>,
    private val v2HeaderType: Ref.ObjectRef<String?>,
    private val v2RequestHost: Ref.ObjectRef<String?>,
    private val v2Path: Ref.ObjectRef<String?>,
    private val v2StreamSecurity: Ref.ObjectRef<String?>,
    private val v2Flow: Ref.ObjectRef<String?>,
    private val v2AllowLnSecure: Ref.ObjectRef<String?>,
) : Lambda<Unit>(1), Function1<TinyActivity, Unit> {
    /**
     * Every Ref.ObjectRef is read through .element only when this runs, so values assigned after
     * construction are the ones printed.
     */
    override fun invoke(it: TinyActivity) {
        val activity = outer.activity
        // The detailed dump is written only in vpn_mode "1"; any other mode skips straight to the
        // connected line.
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

            // Without a server address, only the HTTPS proxy block can be printed; none of the
            // server fields are logged.
            if (!TextUtils.isEmpty(v2Address.element)) {
                if (!TextUtils.isEmpty(httpsIp.element)) {
                    //https
                    activity.onLogReceived(String.format("代理-IP: %s", httpsIp.element+":"+httpsPort.element))
                    activity.onLogReceived(String.format("HTTPS模块: \n%s\r\n", httpsFirst.element))
                }

                if (!TextUtils.isEmpty(appName.element)) {
                    //代理应用
                    activity.onLogReceived(String.format("放行应用: \n%s\r\n", appName.element))
                }

                activity.onLogReceived(String.format("服务器-IP: %s", v2Address.element))
                activity.onLogReceived(String.format("服务器-端口: %s", v2Port.element))

                // An empty DNS value is displayed as 1.1.1.1.
                if (TextUtils.isEmpty(v2DnsIp.element)) {
                    activity.onLogReceived(String.format("DNS: %s", "1.1.1.1"))
                } else {
                    activity.onLogReceived(String.format("DNS: %s", v2DnsIp.element))
                }

                // Config type is held as a string, so each check compares against the enum value's
                // string form. Shadowsocks, SOCKS and Trojan are matched first; every other type,
                // including unknown ones, takes the last branch.
                if (v2ConfigType.element == EConfigType.SHADOWSOCKS.value.toString()) {
                    activity.onLogReceived(String.format("加密方式: %s", v2Method.element))
                    activity.onLogReceived(String.format("通讯密钥: %s", v2Pass.element))
                } else if (v2ConfigType.element == EConfigType.SOCKS.value.toString()) {
                    activity.onLogReceived(String.format("用户名: %s", v2User.element))
                    activity.onLogReceived(String.format("用户密码: %s", v2Pass.element))
                } else if (v2ConfigType.element == EConfigType.TROJAN.value.toString()) {
                    activity.onLogReceived(String.format("通讯密钥: %s", v2Pass.element))
                } else {
                    activity.onLogReceived(String.format("用户ID: %s", v2Id.element))
                    activity.onLogReceived(String.format("额外ID: %s", v2AlterId.element))
                    // Only VMESS and VLESS print an encryption line; any other type in this branch
                    // prints none.
                    if (v2ConfigType.element == EConfigType.VMESS.value.toString()) {
                        activity.onLogReceived(String.format("加密方式: %s", v2Security.element))
                    } else if (v2ConfigType.element == EConfigType.VLESS.value.toString()) {
                        activity.onLogReceived(String.format("加密方式: %s", v2Encryption.element))
                    }

                    activity.onLogReceived(String.format("传输协议: %s", v2Network.element))
                    activity.onLogReceived(String.format("伪装类型: %s", v2HeaderType.element))
                    activity.onLogReceived(String.format("伪装域名: %s", v2RequestHost.element))
                    activity.onLogReceived(String.format("path(路径): %s", v2Path.element))
                    activity.onLogReceived(String.format("底层传输安全: %s", v2StreamSecurity.element))
                    // Flow is printed only when stream security, with surrounding whitespace
                    // trimmed, equals "xtls".
                    if ((v2StreamSecurity.element as CharSequence).trim().toString() == "xtls") {
                        activity.onLogReceived(String.format("流控: %s", v2Flow.element))
                    }
                    activity.onLogReceived(String.format("允许不安全连接: %s", v2AllowLnSecure.element))
                }

                // This chain runs after the credential lines, so the type name is the last server
                // line; a type matching none of the five prints no name.
                if (v2ConfigType.element == EConfigType.VMESS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "vmess"))
                } else if (v2ConfigType.element == EConfigType.SHADOWSOCKS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "shadowsocks"))
                } else if (v2ConfigType.element == EConfigType.SOCKS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "socks"))
                } else if (v2ConfigType.element == EConfigType.VLESS.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "vless"))
                } else if (v2ConfigType.element == EConfigType.TROJAN.value.toString()) {
                    activity.onLogReceived(String.format("配置类型: %s", "torjan"))
                }

            } else {
                if (!TextUtils.isEmpty(httpsIp.element)) {
                    //https
                    activity.onLogReceived(String.format("代理-IP: %s", httpsIp.element+":"+httpsPort.element))
                    activity.onLogReceived(String.format("HTTPS模块: \n%s\r\n", httpsFirst.element))
                }
            }
        }
        // Written for every mode, after any detail lines, so it always ends the dump.
        activity.onLogReceived(
            activity.getString(R.string.app_name) + activity.getString(
                R.string.connected
            )
        )
        // Runs after all log lines, once per invocation.
        activity.updateNetwork()
    }
}
