package com.quareria.tinyproxy.ui

import com.quareria.tinyproxy.core.QzoneClass
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class CnsCheckTask(val owner:TinyActivity) :( AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<TinyActivity>) {
        var available = false
        val cnshost = QzoneClass.读取设置(owner.mContext,"GostHostCfg")
        var hostpwd = ""
        var hostaddr = ""
        var hostport = ""
        // Config format: cns://[password@]host:port
        if (cnshost.contains("@")){
            hostpwd = QzoneClass.explorer(cnshost, "cns://","@")
            hostaddr = QzoneClass.explorer(cnshost, "cns://$hostpwd@",":")
            hostport = cnshost.replace("cns://$hostpwd@$hostaddr:","")

        }else{
            hostaddr= QzoneClass.explorer(cnshost, "cns://",":")
            hostport= cnshost.replace("cns://$hostaddr:","")
        }
        var mAddress: SocketAddress? = null
        try {
            // A non-numeric port makes toInt() throw. mAddress then stays null, the connect below
            // fails, and available stays false.
            mAddress = InetSocketAddress(hostaddr, hostport.toInt())
        } catch (e: Exception) {
            e.printStackTrace()
        }


        try {

            val s = Socket()
            // The 5000 ms timeout bounds the wait. Success means only that a TCP connection
            // opened, because nothing is sent.
            s.connect(mAddress, 5000)
            s.close()
            available = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        it.uiThread(CnsCheckUiCallback(this, available))
    }
}
