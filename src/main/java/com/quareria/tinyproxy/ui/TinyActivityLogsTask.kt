/*
 * Gathers device, app and proxy details on a background worker, then hands them all to
 * TinyActivityLogsUiTask on the UI thread. It reads stored settings, the device's release and
 * version name, the APN and local IP, and the per-app proxy set. In VPN mode "1" it also pulls the
 * proxy fields out of activity.tiny_data through GetConfig.getV2Config. Which keys it reads
 * depends on the stored config type. Every field it does not read reaches the UI task as an empty
 * string.
 */
package com.quareria.tinyproxy.ui

import android.os.Build
import android.text.TextUtils

import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.extension.getDefaultDPreference

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * A function object meant as an Anko async body: invoke receives the AnkoAsyncContext and ends by
 * posting its results through uiThread.
 */
internal class TinyActivityLogsTask(val activity: TinyActivity) :
    (AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<TinyActivity>) {
        val filePath = QzoneClass.读取设置(activity.mContext, "FilePath")
        val release = Build.VERSION.RELEASE
        val versionName = QzoneClass.getVersionName(activity.mContext)
        val apn = GetConfig.getAPN(activity.applicationContext)
        val localIp = GetConfig.getLocalIp()
        val appList =
            activity.getDefaultDPreference().getPrefStringSet("pref_per_app_name_proxy_set", null)
        // Each app name is appended with a trailing comma, so the set {"a","b"} gives "a,b," in
        // the set's iteration order; a missing preference leaves the string empty.
        var appNames = ""
        if (appList != null) {
            for (name: String in appList) {
                appNames = "$appNames$name,"
            }
        }
        // All proxy fields start empty so that the values a branch skips still reach the UI task
        // as "" instead of null.
        var v2Address = ""
        var v2Port = ""
        var v2Id = ""
        var v2Security = ""
        var v2AlterId = ""
        var httpsIp = ""
        var httpsFirst = ""
        var httpsPort = ""
        var v2Network = ""
        var v2RequestHost = ""
        var v2Path = ""
        var v2StreamSecurity = ""
        var v2AllowInsecure = ""
        var v2ConfigType = ""
        var v2DnsIp = ""
        var v2Flow = ""
        var v2Pass = ""
        var v2Method = ""
        var v2Encryption = ""
        var v2HeaderType = ""
        var v2User = ""
        // In any other mode no proxy field is read and all of them stay empty.
        if (vpnStatus.vpn_mode == "1") {
            // A tiny_data containing "inbounds" only yields the three https entries; every v2
            // field then stays empty.
            if (!activity.tiny_data.contains("inbounds")) {
                v2ConfigType = GetConfig.getV2Config(activity.tiny_data, "v2_configType=")
                httpsIp = GetConfig.getV2Config(activity.tiny_data, "https_ip=")
                httpsPort = GetConfig.getV2Config(activity.tiny_data, "https_port=")
                httpsFirst = GetConfig.getV2Config(activity.tiny_data, "https_first=\"")
                v2Address = GetConfig.getV2Config(activity.tiny_data, "v2_address=")
                v2Port = GetConfig.getV2Config(activity.tiny_data, "v2_port=")
                v2DnsIp = GetConfig.getV2Config(activity.tiny_data, "v2_dnsip=")
                // The stored type is matched against each enum's value as text: shadowsocks reads
                // pass and method, socks reads pass and user, trojan reads only pass. Any other
                // value, including an empty one, takes the final branch.
                if (v2ConfigType == EConfigType.SHADOWSOCKS.value.toString()) {
                    v2Pass = GetConfig.getV2Config(activity.tiny_data, "v2_pass=")
                    v2Method = GetConfig.getV2Config(activity.tiny_data, "v2_method=")
                } else if (v2ConfigType == EConfigType.SOCKS.value.toString()) {
                    v2Pass = GetConfig.getV2Config(activity.tiny_data, "v2_pass=")
                    v2User = GetConfig.getV2Config(activity.tiny_data, "v2_user=")
                } else if (v2ConfigType == EConfigType.TROJAN.value.toString()) {
                    v2Pass = GetConfig.getV2Config(activity.tiny_data, "v2_pass=")
                } else {
                    v2Id = GetConfig.getV2Config(activity.tiny_data, "v2_id=")
                    v2AlterId = GetConfig.getV2Config(activity.tiny_data, "v2_alterId=")
                    v2Encryption = GetConfig.getV2Config(activity.tiny_data, "v2_encryption=")
                    // A missing encryption entry is shown as "none".
                    if (TextUtils.isEmpty(v2Encryption)) {
                        v2Encryption = "none"
                    }
                    v2Flow = GetConfig.getV2Config(activity.tiny_data, "v2_flow=")
                    // A missing flow entry is shown as "xtls-rprx-origin".
                    if (TextUtils.isEmpty(v2Flow)) {
                        v2Flow = "xtls-rprx-origin"
                    }
                    v2Security = GetConfig.getV2Config(activity.tiny_data, "v2_security=")
                    v2Network = GetConfig.getV2Config(activity.tiny_data, "v2_network=")
                    v2HeaderType = GetConfig.getV2Config(activity.tiny_data, "v2_headerType=")
                    v2RequestHost = GetConfig.getV2Config(activity.tiny_data, "v2_requestHost=")
                    v2Path = GetConfig.getV2Config(activity.tiny_data, "v2_path=")
                    v2StreamSecurity =
                        GetConfig.getV2Config(activity.tiny_data, "v2_streamSecurity=")
                    // Yields "true" unless the stored entry is exactly "false"; for example a
                    // missing entry or "no" both give "true", and only "false" gives "false".
                    v2AllowInsecure =
                        (TextUtils.isEmpty(
                            GetConfig.getV2Config(
                                activity.tiny_data,
                                "v2_allowlnsecure="
                            )
                        ) || GetConfig.getV2Config(
                            activity.tiny_data,
                            "v2_allowlnsecure="
                        ) != "false").toString()
                }
            } else {
                httpsIp = GetConfig.getV2Config(activity.tiny_data, "https_ip=")
                httpsPort = GetConfig.getV2Config(activity.tiny_data, "https_port=")
                httpsFirst = GetConfig.getV2Config(activity.tiny_data, "https_first=\"")
            }
            vpnStatus.vpn_mode = "1"
        }
        // The constructor arguments are positional, so this order must stay in step with
        // TinyActivityLogsUiTask's parameter list.
        receiver.uiThread(
            TinyActivityLogsUiTask(
                this, filePath, release, versionName, apn, localIp, v2Address, httpsIp,
                httpsPort, httpsFirst, appNames, v2Port, v2DnsIp,
                v2ConfigType, v2Method, v2Pass, v2User, v2Id,
                v2AlterId, v2Security, v2Encryption, v2Network,
                v2HeaderType, v2RequestHost, v2Path, v2StreamSecurity,
                v2Flow, v2AllowInsecure
            )
        )
    }
}
