/*
 * Starts and stops the Tiny engine as a foreground VPN service. startTiny and stopTiny only send
 * intents, and onStartCommand either tears the run down or, if claimStart wins, runs startVpn on a
 * worker thread. startVpn copies the saved settings into Socks5ProxyConfig's shared static fields,
 * starts the proxy, the tun interface and, if enabled, a gost helper, and ends with running. The
 * base teardown calls release to stop what startVpn started.
 */
package com.quareria.tinyproxy.core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import com.quareria.tinyproxy.socks5tun.Socket5Proxy
import com.quareria.tinyproxy.utils.GuardedProcessPool

/**
 * The Tiny engine: Socket5Proxy on 127.0.0.1:10808 rewrites every connection with the selected
 * config, and the tun2socks helper feeds it from the VPN interface. Status goes to the UI as 11
 * (running) and 12 (stopped or failed), log lines as 1212.
 */
class LocalVpnService : TunVpnService() {

    companion object {
        const val ACTION_STOP = "com.quareria.tinyproxy.action.stop"

        @JvmStatic
        fun startTiny(ctx: Context) {
            val intent = Intent(ctx, LocalVpnService::class.java)
            // From Android O a service started this way must enter the foreground soon after
            // starting, which claimStart does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent)
            } else {
                ctx.startService(intent)
            }
        }

        @JvmStatic
        fun stopTiny(ctx: Context) {
            // The stop goes through onStartCommand, so it reaches the instance that holds the
            // running state.
            ctx.startService(Intent(ctx, LocalVpnService::class.java).setAction(ACTION_STOP))
        }
    }

    // Sent in the CONNECT request line ProxyTask writes when the config has no https_first.
    @JvmField
    var userAgent: String = System.getProperty("http.agent") ?: ""

    private var gostProcess = GuardedProcessPool()

    fun getConfig(): Socks5ProxyConfig = Socks5ProxyConfig.Instance

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop for a service that never started still stops it, but finish reports 12 only when
        // a run was active.
        if (intent?.action == ACTION_STOP) {
            finish(12)
        } else if (claimStart("tiny001", 10989)) {
            // A new pool for each run, because release killed the previous run's processes.
            gostProcess = GuardedProcessPool()
            // Setup can block, since each failed helper start sleeps 500 ms, so it runs off the
            // main thread.
            Thread({ startVpn() }, "LocalVpnService").start()
        }
        return START_NOT_STICKY
    }

    private fun startVpn() {
        try {
            // The settings are read again on every start, so edits to the saved config take effect
            // at the next start.
            Socks5ProxyConfig.HttpIp = GetConfig.getConfig(Config.HTTP_IP)
            Socks5ProxyConfig.HttpPort = GetConfig.getConfig(Config.HTTP_PORT)
            Socks5ProxyConfig.HttpHeader = GetConfig.getConfig(Config.HTTP_FIRST)
            Socks5ProxyConfig.HttpsIp = GetConfig.getConfig(Config.HTTPS_IP)
            Socks5ProxyConfig.HttpsPort = GetConfig.getConfig(Config.HTTPS_PORT)
            Socks5ProxyConfig.HttpsHeader = GetConfig.getConfig(Config.HTTPS_FIRST)
            Socks5ProxyConfig.Http_Del = GetConfig.getConfig(Config.HTTP_DEL)
            Socks5ProxyConfig.Https_Del = GetConfig.getConfig(Config.HTTPS_DEL)
            Socks5ProxyConfig.DnsIp = GetConfig.getConfig(Config.DNS_IP)
            Socks5ProxyConfig.conf_model = QzoneClass.读取设置(this, Config.CONF_MODEL)
            Socks5ProxyConfig.LocalIp = GetConfig.getLocalIp()
            Socks5ProxyConfig.AppVersion = QzoneClass.getVersionName(this)
            Socks5ProxyConfig.Apn = GetConfig.getAPN(this)
            // Both upstream hosts are required; if either is missing the run ends with 12 before
            // anything is started.
            if (TextUtils.isEmpty(Socks5ProxyConfig.HttpIp) || TextUtils.isEmpty(Socks5ProxyConfig.HttpsIp)) {
                log("配置错误：缺少 http_ip 或 https_ip")
                finish(12)
                return
            }
            log("HTTP 代理: " + Socks5ProxyConfig.HttpIp + ":" + Socks5ProxyConfig.HttpPort)
            log("HTTPS 代理: " + Socks5ProxyConfig.HttpsIp + ":" + Socks5ProxyConfig.HttpsPort)
            // The proxy comes up before the tun helper that forwards traffic to it.
            Socket5Proxy.getInstance().start(this, false)
            log("HTTP DNS: " + if (TextUtils.isEmpty(QzoneClass.读取设置(this, Config.HTTP_DNS))) "关闭" else "开启")
            // Any non-empty MODE_UDP value turns on the bypass, which adds --udp-bypass to the
            // tun2socks command.
            val udpBypass = !TextUtils.isEmpty(QzoneClass.读取设置(this, Config.MODE_UDP))
            log("UDP: " + if (udpBypass) "放行" else "经 VPN")
            startTun(udpBypass)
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
            finish(12)
            return
        }
        log("Tiny 已启动")
        // If a stop arrived during setup, running frees everything instead of reporting 11.
        running("0", 11)
    }

    override fun release() {
        Socket5Proxy.getInstance().stop()
        gostProcess.killAll()
    }

    /**
     * Revocation by the system, as when another VPN takes over, is reported as stopped (12).
     */
    override fun onRevoke() {
        finish(12)
    }

    override fun onDestroy() {
        // If a run already finished, this call only stops the service again, so status is sent
        // once.
        finish(12)
        super.onDestroy()
    }
}
