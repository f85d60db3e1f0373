/*
 * After a one-second pause, probes one HTTP and one HTTPS address in turn with DoHttp.doNetwork
 * and hands both results to NetworkCheckUiCallback on the main thread.
 */
package com.quareria.tinyproxy.ui

import android.os.SystemClock
import com.quareria.tinyproxy.core.DoHttp
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class NetworkCheckTask(val owner: TinyActivity) :( AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TinyActivity>) {
        SystemClock.sleep(1000L)
        val httpok = DoHttp.doNetwork("http://www.china.com.cn/")
        val httpsok = DoHttp.doNetwork("https://m.baidu.com/")
        it.uiThread(NetworkCheckUiCallback(this, httpok, httpsok))
    }
}
