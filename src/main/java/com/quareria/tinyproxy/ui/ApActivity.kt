/*
 * Offers two ways to share this device's connection through its portable hotspot: a dialog listing
 * proxy addresses to set on client phones, or, with root, a shell script that sends hotspot
 * traffic through tun0. onCreate looks up the views, routes the title and both buttons to onClick,
 * and calls update, which fetches the public IP off the main thread and shows it on the UI thread.
 * Both hotspot paths first ask WifiHostBiz whether the hotspot is on and otherwise open the system
 * tethering screen. The rooted path also needs haveRoot to succeed before runCommand starts the
 * script.
 */
package com.quareria.tinyproxy.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.DoHttp
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.T
import com.quareria.tinyproxy.core.WifiHostBiz

import java.io.DataOutputStream
import java.net.NetworkInterface

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ApActivity : AppCompatActivity(), View.OnClickListener {
    var serverName: TextView? = null
    var serverIp_view: TextView? = null
    var serverLocation: TextView? = null
    private var ApTextView: TextView? = null
    private var mWifiHostBiz: WifiHostBiz? = null
    /**
     * The activity itself, used as the context for toasts and the browser launch.
     */
    private val mContext: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ap_main)

        val toolbar = findViewById<Toolbar>(R.id.ap_toolbar)
        toolbar.title = ""
        setSupportActionBar(toolbar)

        mWifiHostBiz = WifiHostBiz(this)
        ApTextView = findViewById(R.id.ApTextView)
        serverName = findViewById(R.id.serverName)
        serverIp_view = findViewById(R.id.serverIp)
        serverLocation = findViewById(R.id.serverLocation)
        // The button fields are declared further down but must be assigned here, since the !!
        // calls below throw if the layout lacks these ids.
        btn_tether_hotspot = findViewById(R.id.btn_tether_hotspot)
        btn_tether_nhotspot = findViewById(R.id.btn_tether_nhotspot)

        btn_tether_hotspot!!.setOnClickListener(this)
        btn_tether_nhotspot!!.setOnClickListener(this)
        ApTextView!!.setOnClickListener(this)

        // Runs once per onCreate, so the IP labels refresh only when the activity is recreated.
        update()
    }

    private var btn_tether_hotspot: TextView? = null
    private var btn_tether_nhotspot: TextView? = null

    private fun update() {

        // The HTTP call runs on a background thread; only the view writes go through uiThread.
        doAsync {
            var serverIp: String? = null
            var location: String? = null
            val response = DoHttp.doGet("http://myip.ipip.net/")
            // On an empty response both values stay null and the labels are set to null.
            if (!TextUtils.isEmpty(response)) {
                // IP and location are cut out of the response text between fixed marker strings.
                serverIp = QzoneClass.getSubString(response, "当前 IP：", " ")
                location = QzoneClass.getSubString(response, "来自于：", "")
            }

            uiThread {
                serverName!!.text = "真实IP"
                serverIp_view!!.text = serverIp
                serverLocation!!.text = location
            }
        }

    }

    private fun Hotspot() {// 便携式热点
        val isApOn: Boolean = mWifiHostBiz!!.isWifiApEnabled()
        if (!isApOn) {
            T.showLong(mContext, "请手动打开“便携式热点”！")
            tetherSettings()
        } else {
            var wifiApIpAddress: String? = QzoneClass.getWifiApIpAddress()
            // When the address lookup returns empty, a fixed address is shown instead so the
            // dialog always has a host.
            if (TextUtils.isEmpty(wifiApIpAddress)) {
                wifiApIpAddress = "192.168.43.1"
            }
            AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("无root热点代理")
                    .setMessage("请把以下代理配置到要连接热点的手机中,具体请点开右上角 查看详细的教程(ps:文档太久 不建议参考文档 建议自行查找全局代理的方法)\n\nhttp代理IP："+wifiApIpAddress+":18080\n\nsocks5代理："+wifiApIpAddress+":10808")
                        .setPositiveButton(R.string.btn_ok, null).show()
        }
    }

    /**
     * Opens the tethering screen by explicit component; if it can't be started the exception is
     * only printed, and the user sees just the preceding toast.
     */
    private fun tetherSettings() {
        try {
            val intent = Intent()
            val cn = ComponentName("com.android.settings",
                    "com.android.settings.TetherSettings")
            intent.component = cn
            intent.action = Intent.ACTION_VIEW
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Root counts as present only when su starts, runs chmod on the app's code path and exits with
     * code 0; any exception gives false. waitFor blocks the calling thread, here the UI thread,
     * until su exits.
     */
    private fun haveRoot(): Boolean {
        var rooted = false
        val exitCode: Int
        var os: DataOutputStream? = null
        var process: Process? = null
        try {
            val command = "chmod 777 " + packageCodePath
            process = Runtime.getRuntime().exec("su")
            os = DataOutputStream(process!!.outputStream)
            os.writeBytes(command + "\n")
            os.writeBytes("exit\n")
            os.flush()
            exitCode = process.waitFor()
            if (0 == exitCode) {
                rooted = true
            }
        } catch (e: Exception) {
            return false
        } finally {
            // Runs on every path, including the early return in the catch.
            os?.close()
            process?.destroy()
        }

        return rooted
    }

    /**
     * Checks are ordered: hotspot on, then root, then interface choice, then the script.
     */
    private fun RootHotspot() {
        val wlan1 = "wlan1"
        var apInterface = "ap0"
        if (!mWifiHostBiz!!.isWifiApEnabled()) {
            T.showLong(mContext, "请手动打开“便携式热点”！")
            tetherSettings()
            return
        }
        if (!haveRoot()) {
            T.showLong(mContext, "请授权给应用root权限~！")
            return
        }
        try {
            // Picks ap0 if it exists, else wlan1 if it exists, else wlan0; a lookup exception also
            // gives wlan0.
            if (NetworkInterface.getByName("ap0") == null) {
                apInterface = if (NetworkInterface.getByName(wlan1) == null) "wlan0" else wlan1
            }
        } catch (e: Exception) {
            e.printStackTrace()
            apInterface = "wlan0"
        }

        // A single su call adds a rule sending traffic from the hotspot subnet to table 61, whose
        // default route is tun0 while the subnet and broadcast stay on apInterface, then resets
        // FORWARD to accept and POSTROUTING to masquerade.
        runCommand(arrayOf("su", "-c", "iptables --flush;" + "ip rule add from 192.168.43.0/24 lookup 61;" + "ip route add default dev tun0 scope link table 61;" + "ip route add 192.168.43.0/24 dev " + apInterface + " scope link table 61;" + "ip route add broadcast 255.255.255.255 dev " + apInterface + " scope link table 61;" + "iptables -t filter -F FORWARD;" + "iptables -t nat -F POSTROUTING;" + "iptables -t filter -A FORWARD -j ACCEPT;" + "iptables -t nat -A POSTROUTING -j MASQUERADE;" + "iptables --flush;"))
        // Shown regardless of the script's result, because runCommand neither waits for nor checks
        // the process.
        T.showLong(mContext, "已经完成部署设置,请检查手机可否上网~！")
    }


    fun runCommand(command: Array<String>) {
        try {
            // Sleeps 250 ms on the caller's thread, then starts the process without reading its
            // output or exit code.
            Thread.sleep(250)
            Runtime.getRuntime().exec(command)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A first back press closes with the zoom animation; held-key repeats get default
            // handling. event!! throws on a null event.
            if (event!!.repeatCount == 0) {
                this.finishWindows()
                return true
            } else {
                return super.onKeyDown(keyCode, event)
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun finishWindows() {
        this.finish()
        // Called after finish so the zoom animations apply to this close.
        this.overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.ap_activity_actions, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_item_aphelp -> {
                QzoneClass.调用系统浏览器(mContext, "http://docs.example/aphelp/index.html")
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        // v!! throws on a null view; ids not listed here are ignored.
        when (v!!.id) {
            R.id.ApTextView -> {
                finishWindows()
            }
            R.id.btn_tether_hotspot -> {
                RootHotspot()
            }
            R.id.btn_tether_nhotspot -> {
                Hotspot()
            }
        }
    }


}
