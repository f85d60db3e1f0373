/*
 * Loads the saved proxy config list into TinyConfigManager off the UI thread, then refreshes the
 * activity's list on the UI thread. A stored TINY_CONFIG JSON string is deserialized with Gson,
 * and INDEX_CONFIG is applied when present. Without that JSON, it rebuilds the list from the
 * delimited TINY_CONFIG_PATH string, saves the result as JSON and blanks the old key. After that,
 * the UI shows the list when it has entries and the welcome text in the log view when it has none.
 */
package com.quareria.tinyproxy.ui

import android.text.TextUtils
import android.view.View

import com.quareria.tinyproxy.AppConfig
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.dto.TinyConfig
import com.quareria.tinyproxy.util.TinyConfigManager
import com.google.gson.Gson

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class TinyActivityUpdateListTask(private val activity: TinyActivity) :
    (AnkoAsyncContext<TinyActivity>) -> Unit {
    override fun invoke(receiver: AnkoAsyncContext<TinyActivity>) {
        val tinyConfig = QzoneClass.读取设置(activity.mContext, "TINY_CONFIG")
        val index = QzoneClass.读取设置(activity.mContext, "INDEX_CONFIG")
        if (!TextUtils.isEmpty(tinyConfig)) {
            TinyConfigManager.setTinyConfig(Gson().fromJson(tinyConfig, TinyConfig::class.java))
            if (!TextUtils.isEmpty(index)) {
                // toInt throws NumberFormatException if the stored index is not numeric.
                TinyConfigManager.getConfigs().index = index.toInt()
            }
        } else {
            val tinyConfigPath = QzoneClass.读取设置(activity.mContext, "TINY_CONFIG_PATH")
            if (!TextUtils.isEmpty(tinyConfigPath)) {
                // Records are joined by "|aaaa|"; each holds name|bbbb|path and may add
                // |cccc|type, e.g. "A|bbbb|/x.conf|cccc|2" gives name "A", path "/x.conf", type 2.
                activity.listConfig = QzoneClass.分割文本(tinyConfigPath, "|aaaa|")
                if (activity.listConfig!!.isNotEmpty()) {
                    for (i in activity.listConfig!!.indices) {
                        val addS = QzoneClass.分割文本(activity.listConfig!![i], "|bbbb|")
                        val tinyBean = TinyConfig.TinyBean()
                        tinyBean.name = addS[0]
                        tinyBean.path = addS[1]
                        if (tinyBean.path.contains("|cccc|")) {
                            val pathS = QzoneClass.分割文本(tinyBean.path, "|cccc|")
                            tinyBean.path = pathS[0]
                            tinyBean.type = pathS[1].toInt()
                        } else {
                            // A record without a type part is treated as custom.
                            tinyBean.type = AppConfig.EConfigType.custom
                        }
                        // An empty INDEX_CONFIG stores -1; the same index is written on each pass
                        // of the loop.
                        if (TextUtils.isEmpty(index)) {
                            TinyConfigManager.getConfigs().index = -1
                        } else {
                            TinyConfigManager.getConfigs().index = index.toInt()
                        }
                        // Beans are appended to whatever list TinyConfigManager already holds.
                        TinyConfigManager.getConfigs().tiny.add(tinyBean)
                    }
                    // Saving the JSON and blanking TINY_CONFIG_PATH means the next run takes the
                    // Gson branch.
                    QzoneClass.保存设置(activity.mContext, "TINY_CONFIG", Gson().toJson(TinyConfigManager.getConfigs()))
                    QzoneClass.保存设置(activity.mContext, "TINY_CONFIG_PATH", "")
                }
            }
        }
        receiver.uiThread {
            // The adapter is refreshed before the views are swapped, so the list is current when
            // it becomes visible.
            activity.adapter.updateConfigList()
            // A non-empty list hides the log view; an empty one shows the log view with the
            // welcome text instead.
            if (TinyConfigManager.getConfigs().tiny.size > 0) {
                activity.scrollViewLog!!.visibility = View.GONE
                activity.main_recyclerview!!.visibility = View.VISIBLE
            } else {
                activity.scrollViewLog!!.visibility = View.VISIBLE
                activity.textViewLog!!.text = activity.getString(R.string.welcome_info)
                activity.main_recyclerview!!.visibility = View.GONE
            }
        }
    }
}
