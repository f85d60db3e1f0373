/*
 * Runs on the main thread with the fields found by AppUpdateTask and shows an AppVerDialog unless
 * the stored NO_UPDATE_APP value matches the offered version.
 */
package com.quareria.tinyproxy.ui

import android.text.TextUtils
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.ui.view.AppVerDialog

internal class AppUpdateUiCallback(private val owner: AppUpdateTask,
                                   private val updateInfo: Array<String>) : (TinyActivity) -> Unit {
    override fun invoke(it:TinyActivity) {
                // The dialog is skipped only when the NO_UPDATE_APP value is non-empty and equal
                // to updateInfo[0]. An empty value always lets it show.
                if (TextUtils.isEmpty(QzoneClass.读取设置(owner.owner.mContext,"NO_UPDATE_APP"))
                    || QzoneClass.读取设置(owner.owner.mContext,"NO_UPDATE_APP") != updateInfo[0])
                {
                    // Field 1 uses '#' for line breaks, so "a#b" is shown as two lines.
                    val dialog = AppVerDialog(owner.owner.mContext, updateInfo[0],
                            updateInfo[1].replace("#", "\n"), updateInfo[2])
                    try {
                        // Any exception from show() is printed and dropped, so the activity keeps
                        // running without the dialog.
                        dialog.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
}
