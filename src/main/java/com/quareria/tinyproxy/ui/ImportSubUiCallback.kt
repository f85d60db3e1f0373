/*
 * On the main thread, decodes the downloaded text with Utils.decode, imports it through
 * AngConfigManager.importBatchConfig under the task's remarks, and reports the result by toast.
 */
package com.quareria.tinyproxy.ui

import android.text.TextUtils
import android.view.View
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.util.AngConfigManager
import com.quareria.tinyproxy.util.Utils
import org.jetbrains.anko.toast

internal class ImportSubUiCallback( private val owner: ImportSubTask,
                                    private val configText: String) : (TinyActivity) -> Unit {
    override fun invoke(it:TinyActivity) {
                if (!TextUtils.isEmpty(configText)) {
                    val count = AngConfigManager.importBatchConfig(Utils.decode(configText), owner.remarks, true)
                    // A count of zero or less shows only the no-update toast and leaves the list
                    // and views unchanged.
                    if (count<=0) {
                        owner.owner.toast("\"" + owner.remarks + "\" 暂无更新")
                    } else {
                        // After a positive count, the list is refreshed and the log view is
                        // swapped for the config list. Both views must be non-null, or !! throws.
                        owner.owner.adapter.updateConfigList()
                        owner.owner.scrollViewLog!!.visibility=View.GONE
                        owner.owner.main_recyclerview!!.visibility=View.VISIBLE
                        owner.owner.toast("\"" + owner.remarks + "\" 更新成功:" + count)
                    }
                } else {
                    // Empty text, whether from a failed download or an empty body, gets the
                    // R.string.toast_failure message.
                    owner.owner.toast("\"" + owner.remarks + "\" " + owner.owner.getString(R.string.toast_failure))
                }
            }
}
