package com.quareria.tinyproxy.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import java.net.InetAddress

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.extension.defaultDPreference
import com.quareria.tinyproxy.util.AngConfigManager
import com.quareria.tinyproxy.util.MessageUtil
import com.quareria.tinyproxy.utils.GuardedProcessPool

import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * The V engine: the core serves SOCKS5 on 127.0.0.1:10808 and the tun2socks helper feeds it from
 * the VPN interface. Status goes to the UI as 31 (running), 32 (failed) and 41 (stopped).
 */
class V2RayVpnService : VpnService() {

    companion object {
        const val MSG_STOP = 4
        private const val CHANNEL_ID_STRING = "v001"
        private const val MAIN_ID = 10990
    }

    private val tunProcess = GuardedProcessPool()
    @Volatile
    private var pfd: ParcelFileDescriptor? = null
    @Volatile
    private var point: Libv2ray.V2RayPoint? = null
    private var receiver: BroadcastReceiver? = null
    // True from a start request until its teardown, so a second start and a second stop do nothing.
    private var active = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 26) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            val notification = Notification.Builder(applicationContext, CHANNEL_ID_STRING)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.rocket)
                .build()
            startForeground(MAIN_ID, notification)
        }
        synchronized(this) {
            if (active) return START_NOT_STICKY
            active = true
        }
        Thread({ startV() }, "V2RayVpnService").start()
        return START_NOT_STICKY
    }

    private fun startV() {
        try {
            // A JSON core config is used as it is; otherwise the server the switch or the tile
            // just added from the v2_ keys (the last one) is turned into one.
            val text = GetConfig.getTiny()
            val json = if (text.contains("inbounds")) {
                text
            } else {
                coreConfig(AngConfigManager.configs.vmess.lastOrNull() ?: throw IllegalStateException("没有可用的服务器"))
            }
            val p = Libv2ray.newV2RayPoint()
            point = p
            p.configureFileContent = json
            p.runLoop()
            log("核心已启动")
            pfd = establishTun()
            startGuarded(listOf(applicationInfo.dataDir + "/tinyCore/tun2socks", "--tunfd", (pfd?.fd ?: -1).toString(),
                "--socks-server-addr", "127.0.0.1:10808"))
        } catch (e: Exception) {
            e.printStackTrace()
            log("启动失败: $e")
            stopV(32)
            return
        }
        synchronized(this) {
            // A stop that came in while starting has already been reported; free what was started since.
            if (!active) {
                release()
                return
            }
            vpnStatus.vpn_mode = "1"
            vpnStatus.isRunn = true
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    when (intent?.getIntExtra("key", 0)) {
                        1 -> MessageUtil.sendMsg2UI(this@V2RayVpnService, 31, "")
                        MSG_STOP -> stopV(41)
                    }
                }
            }
            val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(r, filter)
            }
            receiver = r
            MessageUtil.sendMsg2UI(this, 31, "")
        }
    }

    /**
     * The core config for one server: SOCKS5 in on 10808, the server as the first (default)
     * outbound, a direct outbound, and the remote DNS setting.
     */
    private fun coreConfig(bean: AngConfig.VmessBean): String {
        val server = JSONObject().put("address", bean.address).put("port", bean.port)
        val settings = JSONObject()
        val protocol = when (bean.configType) {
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
        val network = bean.network.ifEmpty { "tcp" }
        val stream = JSONObject().put("network", network).put("security", bean.streamSecurity)
        if (bean.streamSecurity.isNotEmpty()) {
            stream.put(if (bean.streamSecurity == "xtls") "xtlsSettings" else "tlsSettings",
                JSONObject().put("allowInsecure", bean.allowlnsecure).put("serverName", bean.requestHost))
        }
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

    /**
     * Same rule as the Tiny engine: the per-app set and the app itself bypass the VPN. Null when
     * the interface can't be had.
     */
    private fun establishTun(): ParcelFileDescriptor? {
        try {
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .addAddress(InetAddress.getByName("10.1.10.1"), 24)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("8.8.8.8"))
            val apps = defaultDPreference.getPrefStringSet("pref_per_app_name_proxy_set", null) ?: emptySet<String>()
            for (name in apps + packageName) {
                try {
                    builder.addDisallowedApplication(name)
                } catch (e: Exception) {
                    log("分应用: 跳过 $name")
                }
            }
            val fd = builder.establish()
            log(if (fd == null) "VPN 接口未建立" else "VPN 接口已建立")
            return fd
        } catch (e: Exception) {
            e.printStackTrace()
            log("VPN 接口未建立: $e")
            return null
        }
    }

    private fun startGuarded(cmd: List<String>) {
        for (i in 1..10) {
            try {
                tunProcess.start(cmd)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                Thread.sleep(500)
            }
        }
        log("无法启动 " + cmd[0])
    }

    private fun log(text: String) = MessageUtil.sendMsg2UI(this, 1212, text)

    private fun release() {
        point?.stopLoop()
        point = null
        tunProcess.killAll()
        try {
            pfd?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pfd = null
    }

    /**
     * status is 41 for a stop and 32 for a failed start.
     */
    @Synchronized
    private fun stopV(status: Int) {
        if (active) {
            active = false
            release()
            receiver?.let { unregisterReceiver(it) }
            receiver = null
            vpnStatus.isRunn = false
            MessageUtil.sendMsg2UI(this, status, "")
        }
        stopForeground(true)
        stopSelf()
    }

    override fun onRevoke() {
        stopV(41)
    }

    override fun onDestroy() {
        stopV(41)
        super.onDestroy()
    }
}
