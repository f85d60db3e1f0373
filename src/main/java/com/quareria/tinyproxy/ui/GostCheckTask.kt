package com.quareria.tinyproxy.ui

import android.os.SystemClock
import com.quareria.tinyproxy.core.DoHttp
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class GostCheckTask(val owner: TinyActivity) :( AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TinyActivity>) {
        var available = false

        val mAddress: SocketAddress = InetSocketAddress("127.0.0.1", 1996)
        var ok = true
        var tries = 0
        // Wait until the local proxy accepts connections, ten tries a second apart at most
        while (ok && tries++ < 10) {
            try {

                val s = Socket()
                s.connect(mAddress, 1000)
                s.close()
                ok = false

            } catch (e: Exception) {
                e.printStackTrace()
                SystemClock.sleep(1000L)
            }
        }
        // This loop runs even if the port never opened, and available keeps only the result of the
        // last probe.
        var count = 0
        var netok = true
        while (netok) {
            count += 1
            available = DoHttp.doNetworkSocks5("https://www.baidu.com/")
            if (count >= 3 || available) {
                netok = false

            }
            // The sleep also follows the final probe, so even a first-try success costs one more
            // second.
            SystemClock.sleep(1000L)
        }

        it.uiThread(GostCheckUiCallback(this, available))
    }
}
