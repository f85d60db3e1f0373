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

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.extension.defaultDPreference
import com.quareria.tinyproxy.util.MessageUtil
import com.quareria.tinyproxy.utils.GuardedProcessPool

/**
 * What both engines' VPN services share: the foreground notice, the tun interface fed to the
 * tun2socks helper on 127.0.0.1:10808, the receiver for MessageUtil.sendMsg2Service, the log lines
 * (1212) and a teardown that runs once and reports the engine's status code.
 */
abstract class TunVpnService : VpnService() {
    private var tunProcess = GuardedProcessPool()
    @Volatile
    private var pfd: ParcelFileDescriptor? = null
    private var receiver: BroadcastReceiver? = null
    // True from a start request until its teardown, so a second start and a second stop do nothing.
    private var active = false

    /** Frees what the engine started; called once per run, also after a stop that came mid-start. */
    protected abstract fun release()

    /**
     * Shows the foreground notice and claims the start; false when this service already runs.
     */
    protected fun claimStart(channelId: String, noticeId: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
            val notification = Notification.Builder(applicationContext, channelId)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.rocket)
                .build()
            startForeground(noticeId, notification)
        }
        synchronized(this) {
            if (active) return false
            active = true
            tunProcess = GuardedProcessPool()
            return true
        }
    }

    /**
     * Builds the VPN interface, where the per-app set and the app itself (so the proxy's upstream
     * sockets don't loop back) bypass it, and starts tun2socks on it; a missing interface gives fd -1.
     */
    protected fun startTun(udpBypass: Boolean) {
        pfd = establishTun()
        val cmd = arrayListOf(applicationInfo.dataDir + "/tinyCore/tun2socks", "--tunfd", (pfd?.fd ?: -1).toString(),
            "--socks-server-addr", "127.0.0.1:10808")
        if (udpBypass) cmd.add("--udp-bypass")
        startGuarded(tunProcess, cmd)
    }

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

    /** Starts a helper program, trying again for up to five seconds while it can't start. */
    protected fun startGuarded(pool: GuardedProcessPool, cmd: List<String>) {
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

    /**
     * Ends the start: unless a stop came meanwhile, marks the engine running in vpn_mode, listens
     * for service messages (key 1 is answered with status) and reports status.
     */
    protected fun running(mode: String, status: Int, onMessage: (Int) -> Unit = {}) = synchronized(this) {
        if (!active) {
            freeAll()
            return
        }
        vpnStatus.vpn_mode = mode
        vpnStatus.isRunning = true
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val key = intent?.getIntExtra("key", 0) ?: 0
                if (key == 1) MessageUtil.sendMsg2UI(this@TunVpnService, status, "") else onMessage(key)
            }
        }
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(r, filter)
        }
        receiver = r
        MessageUtil.sendMsg2UI(this, status, "")
    }

    private fun freeAll() {
        release()
        tunProcess.killAll()
        try {
            pfd?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        pfd = null
    }

    protected fun log(text: String) = MessageUtil.sendMsg2UI(this, 1212, text)

    /**
     * Stops the run once: frees what it started, reports status, and stops the service.
     */
    @Synchronized
    protected fun finish(status: Int) {
        if (active) {
            active = false
            freeAll()
            receiver?.let { unregisterReceiver(it) }
            receiver = null
            vpnStatus.isRunning = false
            MessageUtil.sendMsg2UI(this, status, "")
        }
        stopForeground(true)
        stopSelf()
    }
}
