/*
 * Shows a screen with an on/off switch for UDP over TCP and a dialog for the forwarding server
 * address, both kept through QzoneClass.保存设置 and 读取设置. isRunning starts from whether the
 * "mode_udp_s" setting is non-empty, is shown on the toolbar switch once the menu is inflated, and
 * is changed only by that switch, which stores "1" or an empty string. The recycler view is hidden
 * and the log text shows fixed usage notes. The server menu item reads "GostHostCfg", fills an
 * edit box with it and saves whatever the box holds when OK is pressed.
 */
package com.quareria.tinyproxy.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.QzoneClass

class GostActivity : AppCompatActivity() {
    var mContext: Context = this
    var isRunning: Boolean = false
    var main_recyclerview: RecyclerView? = null

    var switchProxy: SwitchCompat? = null
    var textViewLog: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tiny_activity_main)
        // Any non-empty stored value counts as on; switching off stores an empty string rather
        // than removing the key.
        isRunning = !TextUtils.isEmpty(QzoneClass.读取设置(mContext, "mode_udp_s"))
        val toolbar = findViewById<Toolbar>(R.id.toolbar).apply {
            title = "UDP over TCP"
            setNavigationIcon(R.drawable.back_selector)
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        textViewLog = findViewById(R.id.textViewLog)
        main_recyclerview = findViewById(R.id.main_recyclerview)
        main_recyclerview!!.visibility = View.GONE
        textViewLog!!.text = "重要：本程序将UDP数据转换成TCP发送到服务器 如无法转发请关闭再次尝试 多次尝试无法使用可能服务器无法使用！\n" +
                "使用方法： 请先开启本功能（右上角开关）在开启TinyProxy。请务必关闭 TinyProxy高级选项中的 放行UDP数据 两个功能不能同时开启！"
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.gost_activity_actions, menu)
        // Returning false when the switch item is missing, or when it has no action view, keeps
        // the menu from being shown.
        val menuItem = menu!!.findItem(R.id.menu_item_switchu) ?: return false
        val actionView = menuItem.actionView as SwitchCompat?
        switchProxy = actionView
        return when {
            actionView != null -> {
                actionView.isChecked = isRunning
                // The listener is attached only after isChecked is set from isRunning, so setting
                // the starting state does not trigger a save or a toast.
                switchProxy!!.setOnCheckedChangeListener { _, isChecked ->
                    if (!isChecked) {
                        isRunning = false
                        switchProxy!!.isChecked = isRunning
                        QzoneClass.保存设置(mContext, "mode_udp_s", "")
                        Toast.makeText(mContext, "关闭 UDP over TCP~", Toast.LENGTH_LONG).show()
                    } else {
                        isRunning = true
                        switchProxy!!.isChecked = isRunning
                        QzoneClass.保存设置(mContext, "mode_udp_s", "1")
                        Toast.makeText(mContext, "开启 UDP over TCP~", Toast.LENGTH_LONG).show()
                    }
                }
                true
            }
            else -> false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_gostudp -> {
                val host = QzoneClass.读取设置(this, "GostHostCfg")
                val editText = EditText(this@GostActivity).apply {
                    hint = "socks5://203.0.113.10:1088"
                    isSingleLine = true
                    setTextColor(Color.BLACK)
                    if (!TextUtils.isEmpty(host)) {
                        setText(host)
                    }
                }
                // The dialog cannot be closed by back or by tapping outside, only by OK; an empty
                // box is saved as an empty string too, which the message describes as using the
                // shared server.
                AlertDialog.Builder(this@GostActivity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("转发服务器设置")
                        .setMessage("清空使用群众服务器~\nGOST填写示例：\n无密码：socks5://ip:port\n用户名密码：socks5://user:pass@ip:port\nCNS填写示例：\n无密码：cns://ip:port\n用户名密码：cns://pass@ip:port\n\n")
                        .setView(editText)
                        .setPositiveButton(R.string.btn_ok) { _, _ ->
                            QzoneClass.保存设置(this, "GostHostCfg", "${editText.text}")
                        }.setCancelable(false).show()
                return true
            }
        }
        // Every other item, including the toolbar's own actions, goes to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
