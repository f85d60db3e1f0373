package com.quareria.tinyproxy.core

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
import android.text.TextUtils

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.extension.defaultDPreference
import com.quareria.tinyproxy.socks5tun.Socket5Proxy
import com.quareria.tinyproxy.util.MessageUtil
import com.quareria.tinyproxy.utils.GuardedProcessPool

/**
 * The Tiny engine: Socket5Proxy on 127.0.0.1:10808 rewrites every connection with the selected
 * config, and the tun2socks helper feeds it from the VPN interface. Status goes to the UI as 11
 * (running) and 12 (stopped or failed), log lines as 1212.
 */
class LocalVpnService : VpnService() {

    companion object {
        const val ACTION_STOP = "com.quareria.tinyproxy.action.stop"
        private const val CHANNEL_ID_STRING = "tiny001"
        private const val MAIN_ID = 10989

        @JvmStatic
        fun startTiny(ctx: Context) {
            val intent = Intent(ctx, LocalVpnService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        @JvmStatic
        fun stopTiny(ctx: Context) {
            ctx.startService(Intent(ctx, LocalVpnService::class.java).setAction(ACTION_STOP))
        }
    }

    // Sent in the CONNECT request line ProxyTask writes when the config has no https_first.
    @JvmField
    var userAgent: String = System.getProperty("http.agent") ?: ""

    private val tunProcess = GuardedProcessPool()
    private val gostProcess = GuardedProcessPool()
    @Volatile
    private var pfd: ParcelFileDescriptor? = null
    private var receiver: BroadcastReceiver? = null
    // True from a start request until its teardown, so a second start and a second stop do nothing.
    private var active = false

    fun getConfig(): Socks5ProxyConfig = Socks5ProxyConfig.Instance

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopVpn()
            return START_NOT_STICKY
        }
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
        Thread({ startVpn() }, "LocalVpnService").start()
        return START_NOT_STICKY
    }

    private fun startVpn() {
        try {
            Socks5ProxyConfig.HttpIp = GetConfig.getConfig(Config.HTTP_IP)
            Socks5ProxyConfig.HttpProt = GetConfig.getConfig(Config.HTTP_PORT)
            Socks5ProxyConfig.HttpHeader = GetConfig.getConfig(Config.HTTP_FIRST)
            Socks5ProxyConfig.HttpsIp = GetConfig.getConfig(Config.HTTPS_IP)
            Socks5ProxyConfig.HttpsProt = GetConfig.getConfig(Config.HTTPS_PORT)
            Socks5ProxyConfig.HttpsHeader = GetConfig.getConfig(Config.HTTPS_FIRST)
            Socks5ProxyConfig.Http_Del = GetConfig.getConfig(Config.HTTP_DEL)
            Socks5ProxyConfig.Https_Del = GetConfig.getConfig(Config.HTTPS_DEL)
            Socks5ProxyConfig.DnsIp = GetConfig.getConfig(Config.DNS_IP)
            Socks5ProxyConfig.conf_model = QzoneClass.读取设置(this, Config.CONF_MODEL)
            Socks5ProxyConfig.LocalIp = GetConfig.getLocalIp()
            Socks5ProxyConfig.AppVersion = QzoneClass.getVersionName(this)
            Socks5ProxyConfig.Apn = GetConfig.getAPN(this)
            if (TextUtils.isEmpty(Socks5ProxyConfig.HttpIp) || TextUtils.isEmpty(Socks5ProxyConfig.HttpsIp)) {
                log("配置错误：缺少 http_ip 或 https_ip")
                stopVpn()
                return
            }
            log("HTTP 代理: " + Socks5ProxyConfig.HttpIp + ":" + Socks5ProxyConfig.HttpProt)
            log("HTTPS 代理: " + Socks5ProxyConfig.HttpsIp + ":" + Socks5ProxyConfig.HttpsProt)
            Socket5Proxy.getInstance().start(this, false)
            log("HTTP DNS: " + if (TextUtils.isEmpty(QzoneClass.读取设置(this, Config.HTTP_DNS))) "关闭" else "开启")
            val udpBypass = !TextUtils.isEmpty(QzoneClass.读取设置(this, Config.MODE_UDP))
            log("UDP: " + if (udpBypass) "放行" else "经 VPN")
            pfd = establishTun()
            val tun = arrayListOf(applicationInfo.dataDir + "/tinyCore/tun2socks", "--tunfd", (pfd?.fd ?: -1).toString(),
                "--socks-server-addr", "127.0.0.1:10808")
            if (udpBypass) tun.add("--udp-bypass")
            startGuarded(tunProcess, tun)
            if (!TextUtils.isEmpty(QzoneClass.读取设置(this, Config.MODE_UDP_S))) {
                val gost = arrayListOf(applicationInfo.dataDir + "/tinyCore/gost", "-L", "socks5://127.0.0.1:1996")
                val host = QzoneClass.读取设置(this, Config.GostHost)
                if (!TextUtils.isEmpty(host)) {
                    gost.add("-F")
                    gost.add(host)
                }
                startGuarded(gostProcess, gost)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            log("启动失败: $e")
            stopVpn()
            return
        }
        synchronized(this) {
            // A stop that came in while starting has already reported 12; free what was started since.
            if (!active) {
                release()
                return
            }
            vpnStatus.vpn_mode = "0"
            vpnStatus.isRunn = true
            val r = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent?.getIntExtra("key", 0) == 1) MessageUtil.sendMsg2UI(this@LocalVpnService, 11, "")
                }
            }
            val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(r, filter)
            }
            receiver = r
            log("Tiny 已启动")
            MessageUtil.sendMsg2UI(this, 11, "")
        }
    }

    /**
     * The per-app set lists apps that bypass the VPN; the app itself always bypasses it, so the
     * proxy's upstream sockets don't loop back into the tun. Null when the interface can't be had.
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

    private fun startGuarded(pool: GuardedProcessPool, cmd: List<String>) {
        for (i in 1..10) {
            try {
                pool.start(cmd)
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
        Socket5Proxy.getInstance().stop()
        tunProcess.killAll()
        gostProcess.killAll()
        try {
            pfd?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pfd = null
    }

    @Synchronized
    private fun stopVpn() {
        if (active) {
            active = false
            release()
            receiver?.let { unregisterReceiver(it) }
            receiver = null
            vpnStatus.isRunn = false
            MessageUtil.sendMsg2UI(this, 12, "")
        }
        stopForeground(true)
        stopSelf()
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }
}
