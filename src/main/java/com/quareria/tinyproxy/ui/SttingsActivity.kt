/*
 * Shows seven on/off settings in a RecyclerView and lets the user toggle them. onCreate wires the
 * toolbar, the exit button, the list and the click handler, then calls updateList. updateList
 * reads each key through QzoneClass.读取设置 on a background thread and refills the shared
 * mSttingsinfoList on the UI thread. A tap flips a row's status, passes "1" (on) or "" (off) to
 * QzoneClass.保存设置 under that row's key, shows an information dialog for some keys, and redraws the
 * row. The exit button and the Back key both close the screen through finishWindows.
 */
package com.quareria.tinyproxy.ui

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.adapter.DividerItemDecoration
import com.quareria.tinyproxy.adapter.sttings.SttingsAdapter
import com.quareria.tinyproxy.adapter.sttings.SttingsInfo
import com.quareria.tinyproxy.core.QzoneClass

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/*** 设置界面 */
class SttingsActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * The activity itself, used as the Context for the layout manager, divider, adapter, dialogs
     * and every QzoneClass call.
     */
    private val mContext: Context = this
    private var sttings_exit: TextView? = null

    /**
     * One shared list instance: the adapter receives this reference, the click handler changes its
     * entries in place, and updateList refills it, so it must keep the same identity.
     */
    private var mSttingsinfoList: ArrayList<SttingsInfo>? = null
    private var myAdapter: SttingsAdapter? = null
    private var sttings_RecyclerView: RecyclerView? = null
    /**
     * Given as the type of every row and never changed in this class.
     */
    private var sCheckBox: Int = 0 // 多功能开关属性
    //设置标题名称集合
    private val settingNames = arrayOf("自动测网", "断开提示", "HTTP转发DNS",
            "移动网络自启动", "放行UDP数据",
            "AdGuardHome拦截广告", "TCP优化")

    /**
     * The adapter and click listener are set up before updateList runs, so the list stays empty
     * until the background read finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_main)

        val toolbar = findViewById<Toolbar>(R.id.sttings_toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)
        sttings_exit = findViewById(R.id.sttings_exit)
        sttings_exit!!.setOnClickListener(this)

        // Must be created before the adapter, because the adapter is built over this same
        // reference.
        mSttingsinfoList = ArrayList<SttingsInfo>()
        sttings_RecyclerView = findViewById(R.id.sttings_RecyclerView)
        sttings_RecyclerView!!.layoutManager = LinearLayoutManager(mContext)
        sttings_RecyclerView!!.itemAnimator = DefaultItemAnimator()
        sttings_RecyclerView!!.addItemDecoration(DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL))

        myAdapter = SttingsAdapter(sttings_RecyclerView, mContext, mSttingsinfoList)
        // The list is still empty here; the rows arrive later through resetList.
        myAdapter!!.notifyDataSetChanged()
        sttings_RecyclerView!!.adapter = myAdapter
        //实现列表点击
        myAdapter!!.setOnItemClickListener(object : SttingsAdapter.OnRecyclerViewItemClickListener {
            // Rows are built in settingNames order and the seven names are distinct, so exactly
            // one comparison matches and picks the key. Example: tapping row 4 while it is off
            // sets status to true, stores "1" under mode_udp and shows the UDP dialog.
            override fun onItemClick(view: View, i: Int) {
                // The current status decides the direction. Turning a row off stores an empty
                // string, which updateList later reads back as off.
                if (mSttingsinfoList!![i].status) {
                    mSttingsinfoList!![i].status = false
                    if (mSttingsinfoList!![i].name == settingNames[0]) {
                        QzoneClass.保存设置(mContext, "NetWork", "")
                    }

                    if (mSttingsinfoList!![i].name == settingNames[1]) {
                        QzoneClass.保存设置(mContext, "HINT_APP", "")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[2]) {
                        QzoneClass.保存设置(mContext, "http_dns", "")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[3]) {
                        QzoneClass.保存设置(mContext, "app_ziqi", "")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[4]) {
                        QzoneClass.保存设置(mContext, "mode_udp", "")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[5]) {
                        QzoneClass.保存设置(mContext, "AdGuardHome", "")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[6]) {
                        QzoneClass.保存设置(mContext, "conf_model", "")
                    }
                } else {
                    // Turning a row on stores "1". Only the keys at indices 2, 4, 5 and 6 also
                    // show a dialog.
                    mSttingsinfoList!![i].status = true
                    if (mSttingsinfoList!![i].name == settingNames[0]) {
                        QzoneClass.保存设置(mContext, "NetWork", "1")
                    }

                    if (mSttingsinfoList!![i].name == settingNames[1]) {
                        QzoneClass.保存设置(mContext, "HINT_APP", "1")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[2]) {
                        QzoneClass.保存设置(mContext, "http_dns", "1")
                        // The value is written before the dialog is shown, so it is stored whether
                        // or not the dialog is read. The null positive-button listener only
                        // dismisses the dialog.
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle(settingNames[2])
                                .setMessage("此功能有效代理DNS流量实现流量消耗更少\n注意：不支持一些圣子代理！\n如果开启后导致没网,请关闭此功能后重新连接。\n\n此功能开启关闭都需要重新连接！！！！\n\n完美支持所有代理IP的方法 使用自建httpdns即可 加群获取服务器文件")
                                .setPositiveButton(R.string.btn_ok, null).show()
                    }
                    if (mSttingsinfoList!![i].name == settingNames[3]) {
                        QzoneClass.保存设置(mContext, "app_ziqi", "1")
                    }
                    if (mSttingsinfoList!![i].name == settingNames[4]) {
                        QzoneClass.保存设置(mContext, "mode_udp", "1")
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("放行UDP")
                                .setMessage("此功能将放行所有UDP数据,跳点会变高~\n注意：如果VPN在运行状态,开启后需要关闭VPN,重新链接即可。")
                                .setPositiveButton(R.string.btn_ok, null).show()
                    }
                    if (mSttingsinfoList!![i].name == settingNames[5]) {
                        QzoneClass.保存设置(mContext, "AdGuardHome", "1")
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle(settingNames[5])
                                .setMessage("此功能通过DNS域名拦截广告，基本使用方法请查看说明书\n注意：开启此功能需要重启App，请完全杀死App进程后重新打开应用，否则功能不会生效。")
                                .setPositiveButton(R.string.btn_ok, null).show()
                    }
                    if (mSttingsinfoList!![i].name == settingNames[6]) {
                        QzoneClass.保存设置(mContext, "conf_model", "1")
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("TCP优化")
                                .setMessage("此状态下非80端口一律走ps模块 此选项只针对游戏的优化 如无法正常进行游戏建议开启此选项。")
                                .setPositiveButton(R.string.btn_ok, null).show()
                    }
                }
                // Runs after both branches, so the tapped row is redrawn with its new status.
                myAdapter!!.resetListItem(mSttingsinfoList, i)
            }
        })

        // Starts the asynchronous load that fills the initially empty list.
        updateList()
    }

    //List更新
    private fun updateList() {
        // The reads run in doAsync off the main thread. The list and adapter are touched only
        // inside uiThread, back on the main thread.
        doAsync {
            val 智能网络 = QzoneClass.读取设置(mContext, "NetWork")
            val 链接提醒 = QzoneClass.读取设置(mContext, "HINT_APP")
            val HTTP_DNS = QzoneClass.读取设置(mContext, "http_dns")
            val 自启动 = QzoneClass.读取设置(mContext, "app_ziqi")
            val 放行UDP = QzoneClass.读取设置(mContext, "mode_udp")
            val AdGuardHome = QzoneClass.读取设置(mContext, "AdGuardHome")
            val TCP优化 = QzoneClass.读取设置(mContext, "conf_model")
            // The rows are built here in settingNames order, so row i always corresponds to
            // settingNames[i]. The list the adapter holds is refilled on the UI thread.
            val rows = ArrayList<SttingsInfo>()
            // Seven names, so the loop covers indices 0 through 6.
            val length = settingNames.size

            // 0..length - 1 is inclusive, so each index is visited exactly once.
            for (i in 0..length - 1) {
                val sttingsInfo = SttingsInfo()
                sttingsInfo.name = settingNames[i]
                sttingsInfo.type = sCheckBox
                // A row is on when its stored value is non-empty. TextUtils.isEmpty is also true
                // for null, so a key that was never written reads as off.
                if (settingNames[i] == settingNames[0]) {
                    sttingsInfo.status = !TextUtils.isEmpty(智能网络)
                }
                if (settingNames[i] == settingNames[1]) {
                    sttingsInfo.status = !TextUtils.isEmpty(链接提醒)
                }
                if (settingNames[i] == settingNames[2]) {
                    sttingsInfo.status = !TextUtils.isEmpty(HTTP_DNS)
                }
                if (settingNames[i] == settingNames[3]) {
                    sttingsInfo.status = !TextUtils.isEmpty(自启动)
                }
                if (settingNames[i] == settingNames[4]) {
                    sttingsInfo.status = !TextUtils.isEmpty(放行UDP)
                }
                if (settingNames[i] == settingNames[5]) {
                    sttingsInfo.status = !TextUtils.isEmpty(AdGuardHome)
                }
                if (settingNames[i] == settingNames[6]) {
                    sttingsInfo.status = !TextUtils.isEmpty(TCP优化)
                }
                rows.add(sttingsInfo)
            }
            // This block and the click handler both run on the UI thread, so list changes do not
            // overlap.
            uiThread {
                // The list is emptied before the fresh rows are added, so calling updateList again
                // does not duplicate rows.
                mSttingsinfoList!!.removeAll(mSttingsinfoList!!)
                mSttingsinfoList!!.clear()
                mSttingsinfoList!!.addAll(rows)
                myAdapter!!.resetList(mSttingsinfoList)
            }
        }
    }

    /**
     * Only the exit view registers this listener; any other id is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.sttings_exit -> finishWindows()
            else -> {
            }
        }
    }

    /** 关闭窗口  */
    private fun finishWindows() {
        // overridePendingTransition is called right after finish so the zoom animations apply to
        // this screen's exit.
        finish()
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the first Back event (repeatCount 0) closes the screen. Repeats from a held key and
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event!!.repeatCount == 0) {
            finishWindows()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
