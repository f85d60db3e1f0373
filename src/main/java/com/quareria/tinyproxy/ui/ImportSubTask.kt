package com.quareria.tinyproxy.ui

import com.quareria.tinyproxy.util.Utils
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ImportSubTask(val owner:TinyActivity,val url: String,val remarks: String) : (AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(it:AnkoAsyncContext<TinyActivity>) {
        val configText=Ref.ObjectRef<String>().apply { element= "" }
        // Any fetch exception becomes an empty string, which the callback reports as failure. The
        // callback is always posted.
        try {
            configText.element= Utils.getUrlContentWithCustomUserAgent(url)

        } catch (e: Exception) {
            configText.element = ""
        }
        it.uiThread(ImportSubUiCallback(this,configText))
    }
}
