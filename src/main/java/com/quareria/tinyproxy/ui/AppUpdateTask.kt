/*
 * Fetches a version file on a background thread and, when its first field differs from the
 * activity's appver, passes all fields to AppUpdateUiCallback on the main thread.
 */
package com.quareria.tinyproxy.ui

import android.text.TextUtils
import com.quareria.tinyproxy.core.DoHttp
import com.quareria.tinyproxy.core.QzoneClass
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AppUpdateTask (val owner: TinyActivity) : (AnkoAsyncContext<TinyActivity>) -> Unit{
    override fun invoke(it: AnkoAsyncContext<TinyActivity>) {
        val versionText = DoHttp.doGet("https://updates.example/Version/version.txt")
        try {
            // The text must be non-empty and contain the separator before it is split. Any
            // exception from splitting or comparing is only printed, so no dialog appears.
            if (!TextUtils.isEmpty(versionText) && versionText.contains("々☆") && versionText!="no") {
                val updateInfo = QzoneClass.分割文本(versionText, "々☆")
                if (updateInfo[0] != owner.appver) {
                    it.uiThread(AppUpdateUiCallback(this, updateInfo))
                    }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
