package com.quareria.tinyproxy.ui

import android.text.TextUtils
import com.quareria.tinyproxy.core.DoHttp
import com.quareria.tinyproxy.core.QzoneClass
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AppUpdateTask (val owner: TinyActivity) : (AnkoAsyncContext<TinyActivity>) -> Unit{
    override fun invoke(it: AnkoAsyncContext<TinyActivity>) {
        val appupinfo = Ref.ObjectRef<Array<String>?>()
        appupinfo.element = null
        val oStringUrl = DoHttp.doGet("https://updates.example/Version/version.txt")
        try {
            // The body must contain the separator and must not be "no". Otherwise no dialog is
            // shown.
            if (!TextUtils.isEmpty(oStringUrl) && oStringUrl.contains("々☆") && oStringUrl!="no") {
                appupinfo.element = QzoneClass.分割文本(oStringUrl, "々☆")
                // The callback is posted only when the remote version differs from appver. Split
                // or index errors are caught and logged.
                if (appupinfo.element!![0] != owner.appver) {
                    it.uiThread(AppUpdateUiCallback(this, appupinfo))
                    }
            }
        } catch (Ext: Exception) {
            Ext.printStackTrace()
        }

    }
}
