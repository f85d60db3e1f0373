/*
 * Downloads the text at url in the background with Utils.getUrlContentWithCustomUserAgent and
 * passes it to ImportSubUiCallback on the main thread. The callback reads remarks from this task.
 */
package com.quareria.tinyproxy.ui

import com.quareria.tinyproxy.util.Utils
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ImportSubTask(val owner:TinyActivity,val url: String,val remarks: String) : (AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(it:AnkoAsyncContext<TinyActivity>) {
        var configText = ""
        try {
            configText = Utils.getUrlContentWithCustomUserAgent(url)

        } catch (e: Exception) {
            // Any failure becomes an empty string, which the callback reports with a failure
            // toast.
            configText = ""
        }
        it.uiThread(ImportSubUiCallback(this,configText))
    }
}
