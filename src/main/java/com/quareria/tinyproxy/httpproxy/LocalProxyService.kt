/*
 * Runs three helper executables from the app's data directory under tinyCore as a started service:
 * s2http, httpdns and, when a setting is present, AdGuardHome. onStartCommand posts a foreground
 * notification on Android O and later, then starts a worker thread. That thread's run launches the
 * processes one after another, each through its own GuardedProcessPool. dispose, called from
 * onDestroy, kills every pool and stops the service.
 */
package com.quareria.tinyproxy.httpproxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.text.TextUtils

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.utils.GuardedProcessPool

class LocalProxyService : Service(),Runnable {

    /**
     * Worker thread created on each start command; dispose only clears this reference.
     */
    var m_Thread: Thread? = null
    var s2httpProcess: GuardedProcessPool = GuardedProcessPool()
    var HttpDnsProcess: GuardedProcessPool = GuardedProcessPool()
    var AdGuardHomeProcess: GuardedProcessPool = GuardedProcessPool()
    /**
     * Channel id and notification id for the foreground notification; startForeground needs a
     * nonzero id, which 10988 satisfies.
     */
    val CHANNEL_ID_STRING = "http001"
    var mApp: Context = this
    private val MAIN_ID: Int = 10988

    override fun onCreate() {
        super.onCreate()
        mApp = this
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // QSTileService starts this service with startForegroundService on O and later, so
        // startForeground must be called there; older versions skip the notification and run as a
        // plain started service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel =
                NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            mNotificationManager.createNotificationChannel(notificationChannel)
            val notification = Notification.Builder(applicationContext, CHANNEL_ID_STRING)
                .setContentTitle("HTTP代理服务")
                .setSmallIcon(R.mipmap.rocket)
                .build()
            startForeground(MAIN_ID, notification)
        }

        // The launch methods block in retry loops and sleeps, so they run on this thread instead
        // of the main thread that delivers onStartCommand.
        m_Thread = Thread(this, "HttpProxyService")
        m_Thread!!.start()

        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun run() {
        try {

            //启动代理
            startProxyDaemon()
            //启动dns
            startDnsDaemon()
            // AdGuardHome is launched only when the setting stored under that key is non-empty;
            // the proxy and DNS processes always start first.
            if (!TextUtils.isEmpty(QzoneClass.读取设置(this,"AdGuardHome"))) {
                //启动AdGuardHome
                startAdGuardHomeDaemon()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun startAdGuardHomeDaemon() {
        var daemon = true
        val execList: MutableList<String> = ArrayList()
        execList.add(applicationInfo.dataDir + "/tinyCore/AdGuardHome")
        // Repeats start until it returns without throwing; the 500 ms sleep runs only after a
        // successful start and delays the next launch in run.
        while (daemon) {
            try {
                AdGuardHomeProcess.start(execList)
                daemon = false
                Thread.sleep(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun startDnsDaemon() {
        var daemon = true
        val execList: MutableList<String> = ArrayList()
        execList.add(applicationInfo.dataDir + "/tinyCore/httpdns")
        execList.add("-bind")
        // httpdns listens on all interfaces, port 8053.
        execList.add("0.0.0.0:8053")
        while (daemon) {
            try {
                HttpDnsProcess.start(execList)
                daemon = false
                Thread.sleep(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun startProxyDaemon() {
        var daemon = true
        val execList: MutableList<String> = ArrayList()
        execList.add(applicationInfo.dataDir + "/tinyCore/s2http")
        execList.add("-port")
        execList.add("18080")
        execList.add("-socks")
        execList.add("127.0.0.1:10808")
        while (daemon) {
            try {
                s2httpProcess.start(execList)
                daemon = false
                Thread.sleep(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Kills the processes in all three pools and stops the service; the worker thread is not
     * joined, only dereferenced.
     */
    fun dispose() {
        if (m_Thread != null) {
            m_Thread = null
        }
        if (HttpDnsProcess != null) {
            HttpDnsProcess.killAll()
        }
        if (s2httpProcess != null) {
            s2httpProcess.killAll()
        }
        if (AdGuardHomeProcess != null) {
            AdGuardHomeProcess.killAll()
        }
        stopSelf()
    }

    override fun onDestroy() {
        // Disposing here means the child processes are killed whenever the service is destroyed,
        // whether by stopSelf, stopService or the system.
        dispose()
        super.onDestroy()
    }

}
