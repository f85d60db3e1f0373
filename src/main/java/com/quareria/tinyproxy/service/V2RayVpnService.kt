/*
 * Runs the V engine as a foreground VPN service. onStartCommand claims the start and runs startV
 * on a worker thread, which picks or builds a core JSON config, starts a Libv2ray point with it,
 * then brings up the tun interface and finally calls running to listen for MSG_STOP. The point is
 * kept in a volatile field so that release, run by the base teardown from another thread, can stop
 * it.
 */
package com.quareria.tinyproxy.service

import android.content.Intent

import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.TunVpnService
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.extension.defaultDPreference
import com.quareria.tinyproxy.util.AngConfigManager

import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * The V engine: the core serves SOCKS5 on 127.0.0.1:10808 and the tun2socks helper feeds it from
 * the VPN interface. Status goes to the UI as 31 (running), 32 (failed) and 41 (stopped).
 */
class V2RayVpnService : TunVpnService() {

    companion object {
        /**
         * A message key that the running receiver handles to stop this engine; key 1 is already
         * taken by the base class for a status query.
         */
        const val MSG_STOP = 4
    }

    /**
     * Written on the worker thread and read by release, which finish may run on the main thread.
     */
    @Volatile
    private var point: Libv2ray.V2RayPoint? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents are not checked for an action: a start that arrives while running is ignored,
        // and stopping comes through MSG_STOP, onRevoke or onDestroy.
        if (claimStart("v001", 10990)) {
            Thread({ startV() }, "V2RayVpnService").start()
        }
        return START_NOT_STICKY
    }

    private fun startV() {
        try {
            // A JSON core config is used as it is; otherwise the server the switch or the tile
            // just added from the v2_ keys (the last one) is turned into one.
            val text = GetConfig.getTiny()
            // A plain substring test, so any text containing "inbounds" goes to the core
            // unchanged.
            val json = if (text.contains("inbounds")) {
                text
            } else {
                // With no servers saved this throws, and the catch below reports 32.
                coreConfig(AngConfigManager.configs.vmess.lastOrNull() ?: throw IllegalStateException("没有可用的服务器"))
            }
            val p = Libv2ray.newV2RayPoint()
            point = p
            p.configureFileContent = json
            p.runLoop()
            log("核心已启动")
            startTun(false)
        } catch (e: Exception) {
            e.printStackTrace()
            log("启动失败: $e")
            finish(32)
            return
        }
        // A stop that arrived during setup makes running free everything instead of reporting 31;
        // after that, MSG_STOP ends the run as stopped (41).
        running("1", 31) { key -> if (key == MSG_STOP) finish(41) }
    }

    /**
     * The core config for one server: SOCKS5 in on 10808, the server as the first (default)
     * outbound, a direct outbound, and the remote DNS setting.
     */
    private fun coreConfig(bean: AngConfig.VmessBean): String {
        // Every protocol branch adds its own users, method or password to this server object
        // before wrapping it.
        val server = JSONObject().put("address", bean.address).put("port", bean.port)
        val settings = JSONObject()
        val protocol = when (bean.configType) {
            // VMess and VLESS both use vnext with one user; VMess adds alterId and security, while
            // VLESS adds encryption and, only under XTLS, flow.
            EConfigType.VMESS.value, EConfigType.VLESS.value -> {
                val user = JSONObject().put("id", bean.id)
                if (bean.configType == EConfigType.VMESS.value) {
                    user.put("alterId", bean.alterId).put("security", bean.security)
                } else {
                    user.put("encryption", bean.encryption)
                    if (bean.streamSecurity == "xtls") user.put("flow", bean.flow)
                }
                settings.put("vnext", JSONArray().put(server.put("users", JSONArray().put(user))))
                if (bean.configType == EConfigType.VMESS.value) "vmess" else "vless"
            }
            EConfigType.SHADOWSOCKS.value -> {
                settings.put("servers", JSONArray().put(server.put("method", bean.security).put("password", bean.id)))
                "shadowsocks"
            }
            EConfigType.SOCKS.value -> {
                // Credentials are added only when a user name is set; otherwise the SOCKS server
                // gets no users entry.
                if (bean.id.isNotEmpty()) {
                    server.put("users", JSONArray().put(JSONObject().put("user", bean.id).put("pass", bean.security)))
                }
                settings.put("servers", JSONArray().put(server))
                "socks"
            }
            EConfigType.TROJAN.value -> {
                settings.put("servers", JSONArray().put(server.put("password", bean.id)))
                "trojan"
            }
            else -> throw IllegalArgumentException("不支持的配置类型 " + bean.configType)
        }
        // An empty network becomes tcp, e.g. network "" gives {"network":"tcp"} and can still get
        // the HTTP header settings below.
        val network = bean.network.ifEmpty { "tcp" }
        val stream = JSONObject().put("network", network).put("security", bean.streamSecurity)
        // TLS settings are added only when a security is set, as xtlsSettings for xtls and
        // tlsSettings for anything else, with requestHost as the server name.
        if (bean.streamSecurity.isNotEmpty()) {
            stream.put(if (bean.streamSecurity == "xtls") "xtlsSettings" else "tlsSettings",
                JSONObject().put("allowInsecure", bean.allowlnsecure).put("serverName", bean.requestHost))
        }
        // ws gets its path and a Host header; tcp with headerType http gets an HTTP request header
        // whose path defaults to "/"; other networks get no extra settings.
        if (network == "ws") {
            stream.put("wsSettings", JSONObject().put("path", bean.path)
                .put("headers", JSONObject().put("Host", bean.requestHost)))
        } else if (network == "tcp" && bean.headerType == "http") {
            val request = JSONObject().put("path", JSONArray().put(bean.path.ifEmpty { "/" }))
                .put("headers", JSONObject().put("Host", JSONArray().put(bean.requestHost)))
            stream.put("tcpSettings", JSONObject().put("header", JSONObject().put("type", "http").put("request", request)))
        }
        val proxy = JSONObject().put("tag", "proxy").put("protocol", protocol)
            .put("settings", settings).put("streamSettings", stream)
        val inbound = JSONObject().put("tag", "socks").put("port", 10808).put("listen", "127.0.0.1")
            .put("protocol", "socks").put("settings", JSONObject().put("auth", "noauth").put("udp", true))
        val dns = defaultDPreference.getPrefString("pref_remote_dns", "8.8.8.8")
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("inbounds", JSONArray().put(inbound))
            .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("tag", "direct")
                .put("protocol", "freedom").put("settings", JSONObject())))
            .put("dns", JSONObject().put("servers", JSONArray().put(dns)))
            .toString()
    }

    override fun release() {
        // The point is null when setup failed before creating it, and then nothing is stopped.
        point?.stopLoop()
        point = null
    }

    override fun onRevoke() {
        // Revocation, like onDestroy, reports 41; if a run already finished, this call only stops
        // the service again.
        finish(41)
    }

    override fun onDestroy() {
        finish(41)
        super.onDestroy()
    }
}
