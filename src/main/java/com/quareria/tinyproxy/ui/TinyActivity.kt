/*
 * Main screen of the proxy app: it keeps a list of saved configuration files, imports new ones
 * from the clipboard, a file picker or subscriptions, and starts or stops one of two VPN paths.
 * The toolbar switch reads the current config text and picks a path by its content. Text with
 * http_first=" goes through TinyProxy and LocalVpnService. Text with inbounds, or with v2_address=
 * once turned into an AngConfig bean, goes through V2Proxy and Utils.startVService. Services
 * report back by broadcast to ReceiveMessageHandler, which first sets the global
 * vpnStatus.isRunning and then the isRunning property, whose setter re-enables the switch and
 * swaps between the log and the list. Shared state lives in vpnStatus, TinyConfigManager.configs,
 * AngConfigManager.configs and settings read through QzoneClass, such as the TINY_CONFIG JSON. A
 * network callback registered in onCreate and removed in onDestroy can restart or stop the proxy.
 */
package com.quareria.tinyproxy.ui

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.ActionBarDrawerToggle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.quareria.tinyproxy.AngApplication
import com.quareria.tinyproxy.AppConfig
import com.quareria.tinyproxy.PermissionsChecker
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.adapter.DividerItemDecoration
import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.GetPackageInfo
import com.quareria.tinyproxy.core.LocalVpnService
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.SoundUtils
import com.quareria.tinyproxy.core.T
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.dto.TinyConfig
import com.quareria.tinyproxy.extension.v2rayApplication
import com.quareria.tinyproxy.helper.SimpleItemTouchHelperCallback
import com.quareria.tinyproxy.httpproxy.LocalProxyService
import com.quareria.tinyproxy.httpproxy.TrafficService
import com.quareria.tinyproxy.util.AngConfigManager
import com.quareria.tinyproxy.util.MessageUtil
import com.quareria.tinyproxy.util.TinyConfigManager
import com.quareria.tinyproxy.util.Utils
import com.google.gson.Gson
import com.leon.lfilepickerlibrary.LFilePicker

import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Random

import org.jetbrains.anko.doAsync

class TinyActivity : BaseActivity() {
    /**
     * Mirror of the service state. Every write comes from ReceiveMessageHandler, and the setter is
     * the one place that turns the switch back on after V2Proxy or TinyProxy disabled it during a
     * transition.
     */
    var isRunning = false
        set(value) {
            field = value
            // This branches on vpnStatus.isRunning, not on the assigned value. ReceiveMessageHandler
            // always sets vpnStatus.isRunning just before assigning this property, so the two agree.
            if (vpnStatus.isRunning) {
                // Inside this branch vpnStatus.isRunning is true, so this re-enables the switch
                // that V2Proxy or TinyProxy turned off while the service was starting.
                switchProxy!!.isEnabled = vpnStatus.isRunning
                // Setting isChecked fires the switch listener. V2Proxy and TinyProxy ignore a
                // request that matches vpnStatus.isRunning, so this sync does not start or stop
                // anything by itself.
                switchProxy!!.isChecked = vpnStatus.isRunning
                // Starts TinyActivityLogsTask in the background once the service reports that it
                // is running.
                logs()
                // The traffic service runs only while a cookies setting exists. The Traffic dialog
                // in onOptionsItemSelected writes that setting, and an empty entry there clears
                // it.
                if (!TextUtils.isEmpty(QzoneClass.读取设置(mContext, "cookies"))) {
                    TrafficService.startTraffic(mContext)
                }
            } else {
                // The sound plays only when the HINT_APP setting is non-empty.
                if (!TextUtils.isEmpty(QzoneClass.读取设置(mContext, "HINT_APP"))) {
                    SoundUtils.playSound(R.raw.ra)
                }
                // vpnStatus.isRunning is false here, so the switch is re-enabled so the user can
                // connect again.
                switchProxy!!.isEnabled = !vpnStatus.isRunning
                switchProxy!!.isChecked = vpnStatus.isRunning
                // Appends the app name followed by the disconnected text to the log, with a
                // timestamp from onLogReceived.
                onLogReceived(getString(R.string.app_name) + getString(R.string.disconnected))
                // This runs after the isChecked change above. When that change fires the switch
                // listener with a non-empty config, the listener shows the log and hides the list,
                // so these two lines put the list back in front.
                scrollViewLog!!.visibility = View.GONE
                main_recyclerview!!.visibility = View.VISIBLE
                if (!TextUtils.isEmpty(QzoneClass.读取设置(mContext, "cookies"))) {
                    stopService(Intent(mContext, TrafficService::class.java))
                }
            }
        }

    /**
     * Config text read by the switch listener through GetConfig.getTiny on each toggle. The
     * network callback also reads it to choose between the two modes. It is empty until the switch
     * is first toggled.
     */
    var tiny_data: String = ""
    /**
     * Copy of the whole log text. onLogReceived refreshes it after each line, and the two start
     * paths clear it.
     */
    var GL_HISTORY_LOGS: String = ""
    /**
     * Assigned only in onCreateOptionsMenu. Code elsewhere uses it with !!, so those paths assume
     * the menu has already been created.
     */
    var switchProxy: SwitchCompat? = null
    var textViewLog: TextView? = null
    var scrollViewLog: ScrollView? = null
    /**
     * Reused by onLogReceived for the timestamp of each log line. It is set in onCreate.
     */
    var mCalendar: Calendar? = null
    val mContext: Context = this
    var appver: String = ""
    var mDrawerLayout: DrawerLayout? = null
    var mNavigation: NavigationView? = null
    /**
     * Created on first access. The touch helper callback and the RecyclerView in onCreate share
     * this one instance, and addList and the delete-all branch refresh it.
     */
    val adapter by lazy { MainRecyclerAdapter(this) }
    var main_recyclerview: RecyclerView? = null
    var listConfig: Array<String>? = null
    var mPermissionsChecker: PermissionsChecker? = null
    /**
     * Registered in onCreate and unregistered in onDestroy. It receives the service status
     * broadcasts.
     */
    private var mMsgReceive: BroadcastReceiver? = null
    /**
     * initNetworkInfoListener sets this and networkCallback from onCreate. onDestroy unregisters
     * the callback and drops the manager.
     */
    var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tiny_activity_main)
        mPermissionsChecker = PermissionsChecker(mContext)
        // The network callback is requested before the menu exists. Its onAvailable checks
        // switchProxy for null, so a callback that arrives early does nothing.
        initNetworkInfoListener()
        // The receiver is registered before the service is messaged below, so a status broadcast
        // sent in reply already has a listener.
        mMsgReceive = ReceiveMessageHandler(this)
        val filter = IntentFilter("com.quareria.tinyproxy.action.activity")
        // On API 33 and higher the receiver is registered as not exported, so only broadcasts from
        // this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMsgReceive, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mMsgReceive, filter)
        }
        // Sends key 1 with an empty payload to the service through MessageUtil.
        MessageUtil.sendMsg2Service(mContext, 1, "")
        appver = GetPackageInfo.getVersionName(mContext)
        mDrawerLayout = findViewById(R.id.drawer_layout)
        mNavigation = findViewById(R.id.navigation)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitleTextAppearance(mContext, R.style.Toolbar_TitleText)
        toolbar.title = getString(R.string.app_name)
        setSupportActionBar(toolbar)
        // The btn_ok and btn_cancel strings serve as the drawer toggle's open and close
        // descriptions.
        val actionBarDrawerToggle = ActionBarDrawerToggle(this,
                mDrawerLayout,
                toolbar,
                R.string.btn_ok,
                R.string.btn_cancel)
        mDrawerLayout!!.addDrawerListener(actionBarDrawerToggle)
        // Syncs the toolbar's drawer icon with whether the drawer is currently open.
        actionBarDrawerToggle.syncState()
        // Every branch closes the drawer. The listener returns true for any item, including ids
        // not listed. The per-app, settings and subscription pages are refused with close_vpn_help
        // while the VPN runs.
        mNavigation!!.setNavigationItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.menu_item_ap ->
                {
                    val intent = Intent(mContext, ApActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
                    mDrawerLayout!!.closeDrawers()
                }

                R.id.menu_item_telegram -> {
                    // Opens a fixed help page in the system browser through QzoneClass.调用系统浏览器.
                    // The next two branches do the same with other pages.
                    QzoneClass.调用系统浏览器(mContext, "http://docs.example/tp/Telegram.html")
                    mDrawerLayout!!.closeDrawers()
                }
                R.id.menu_item_AdGuardHome -> {
                    QzoneClass.调用系统浏览器(mContext, "http://docs.example/tp/AdGuardHome.txt")
                    mDrawerLayout!!.closeDrawers()
                }
                R.id.menu_item_updatelog -> {
                    QzoneClass.调用系统浏览器(mContext, "http://docs.example/tp/AppUpdate.txt")
                    mDrawerLayout!!.closeDrawers()
                }
                R.id.menu_item_battery -> {
                    // Passes the activity to ignoreBatteryOptimization, which only opens the
                    // system prompt when the app is not yet exempt.
                    ignoreBatteryOptimization(this)
                    mDrawerLayout!!.closeDrawers()
                }
                R.id.menu_item_app -> {
                    if (vpnStatus.isRunning) {
                        T.showLong(mContext, getString(R.string.close_vpn_help))
                    } else {
                        val intent = Intent(mContext, PerAppProxyActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
                    }
                    mDrawerLayout!!.closeDrawers()
                }
                R.id.menu_item_settings -> {
                    if (vpnStatus.isRunning) {
                        T.showLong(mContext, R.string.close_vpn_help)
                    } else {
                        val intent = Intent(mContext, SttingsActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
                    }
                    mDrawerLayout!!.closeDrawers()
                }

                R.id.menu_item_sub_settings -> {
                    if (vpnStatus.isRunning) {
                        T.showLong(mContext, getString(R.string.close_vpn_help))
                    } else {
                        val intent = Intent(mContext, SubSettingActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
                    }
                    mDrawerLayout!!.closeDrawers()
                }
            }
            true
        }
        scrollViewLog = findViewById(R.id.scrollViewLog)
        textViewLog = findViewById(R.id.textViewLog)
        // Scrolls to the bottom once at startup. The draw listener below keeps the log pinned to
        // the bottom on later redraws.
        scrollViewLog!!.fullScroll(View.FOCUS_DOWN)
        //日志更新后自动滚动到底部
        scrollViewLog!!.viewTreeObserver.addOnDrawListener(LogScrollDrawListener(this))
        mCalendar = Calendar.getInstance()
        main_recyclerview = findViewById(R.id.main_recyclerview)
        mPermissionsChecker = PermissionsChecker(mContext)
        main_recyclerview!!.setHasFixedSize(true)
        main_recyclerview!!.layoutManager = LinearLayoutManager(mContext)
        main_recyclerview!!.itemAnimator = DefaultItemAnimator()
        main_recyclerview!!.addItemDecoration(DividerItemDecoration(mContext, LinearLayoutManager.VERTICAL))
        // The shared config list is emptied and its index set to -1 before updateList starts
        // TinyActivityUpdateListTask in the background, so that task starts from an empty list.
        TinyConfigManager.configs.index = -1
        TinyConfigManager.configs.tiny.clear()
        updateList()
        // The adapter is attached after the background reload has started. The reload runs
        // asynchronously, so it can finish before or after this line.
        main_recyclerview!!.adapter = adapter

        //单个列表的管理
        val callback = SimpleItemTouchHelperCallback(adapter)
        // Attaches SimpleItemTouchHelperCallback, built on the same adapter, so touch gestures on
        // list rows reach that adapter.
        mItemTouchHelper = ItemTouchHelper(callback)
        mItemTouchHelper!!.attachToRecyclerView(main_recyclerview)

        // Starts LocalProxyService on every onCreate, then runs AppUpdateTask in the background.
        startProxyService()
        appUpdate()
    }

    /**
     * Does nothing below API 23 or when the package is already exempt from battery optimization.
     * Otherwise it opens the system request for this package. Any exception, for example when no
     * activity handles the intent, is printed and ignored.
     */
    fun ignoreBatteryOptimization(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                if (!powerManager.isIgnoringBatteryOptimizations(activity.packageName)) {
                    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    intent.data = Uri.parse("package:${activity.packageName}")
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Appends one entry, refreshes the adapter and saves all of TinyConfigManager.configs as JSON
     * under TINY_CONFIG. Callers check for a duplicate first by testing whether the name occurs
     * anywhere in that stored JSON text, so a name that matches part of an existing name or path
     * is not added. Right after the add the list has at least one entry, so the list is shown and
     * the log is hidden.
     */
    private fun addList(name: String, path: String, type: Int) {
        val bean = TinyConfig.TinyBean()
        bean.name = name
        bean.path = path
        bean.type = type
        TinyConfigManager.configs.tiny.add(bean)
        adapter.updateConfigList()
        val data = Gson().toJson(TinyConfigManager.configs)
        QzoneClass.保存设置(mContext, "TINY_CONFIG", data)
        if (TinyConfigManager.configs.tiny.size > 0) {
            scrollViewLog!!.visibility = View.GONE
            main_recyclerview!!.visibility = View.VISIBLE
        } else {
            scrollViewLog!!.visibility = View.VISIBLE
            textViewLog!!.text = getString(R.string.welcome_info)
            main_recyclerview!!.visibility = View.GONE
        }
    }

    /**
     * Holds the helper attached to main_recyclerview in onCreate.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null
    private fun updateList() {
        // Reloads the list in the background with TinyActivityUpdateListTask. The activity itself
        // is passed to the task.
        doAsync(TinyActivityUpdateListTask(this))
    }

    //返回键回到桌面而不是退出
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (event!!.repeatCount == 0) {
                    val i = Intent()
                    i.action = Intent.ACTION_MAIN
                    i.addCategory(Intent.CATEGORY_HOME)
                    startActivity(i)
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun appUpdate() {
        // Runs AppUpdateTask in the background. It is called once from onCreate.
        doAsync(AppUpdateTask(this))
    }

    /**
     * Returns false, so the menu is not shown, if the switch item or its action view is missing.
     * In that case switchProxy stays null.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.tiny_activity_actions, menu)
        val v2rayOption = menu!!.findItem(R.id.menu_item_switch) ?: return false
        val switchItem = v2rayOption.actionView as SwitchCompat?
        switchProxy = switchItem
        if (switchItem == null) return false
        // The initial state is set before the listener is attached, so restoring it on menu
        // creation does not start or stop anything.
        switchItem.isChecked = vpnStatus.isRunning
        // Each toggle re-reads the current config. Branch order decides the path: text with
        // http_first=" always goes to TinyProxy, even if it also contains inbounds or v2_address=.
        // Text that matches none of the three markers leaves the log visible and starts nothing.
        switchProxy!!.setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
            tiny_data = GetConfig.getTiny()
            if (TextUtils.isEmpty(tiny_data)) {
                // With no config the switch is forced back off, so a start cannot be left half
                // requested.
                T.showLong(this, "配置不存在！");
                switchProxy!!.isChecked = false;
            } else {
                // The log replaces the list before any start or stop, so the first starting...
                // line is visible.
                scrollViewLog!!.visibility = View.VISIBLE
                main_recyclerview!!.visibility = View.GONE
                if (tiny_data.contains("http_first=\"")) {
                    // Mode 0 marks the tiny path. The receiver's key 1214 and the network callback
                    // read this value to pick which proxy to restart.
                    vpnStatus.vpn_mode = "0";
                    TinyProxy(isChecked);
                } else if (tiny_data.contains("inbounds")) {
                    vpnStatus.vpn_mode = "1";
                    V2Proxy(isChecked);
                } else if (tiny_data.contains("v2_address=")) {
                    // Removes the entry at index 0, if any, before the new bean is added below
                    // with addServer(vmess, -1).
                    if (AngConfigManager.configs.vmess.size != 0) {
                        AngConfigManager.removeServer(0);
                    }
                    val vmess = AngConfig.VmessBean();
                    // Each numeric field falls back when missing or not a number: configType to
                    // VMESS, configVersion to 2, port to 0 and alterId to 0.
                    try {
                        vmess.configType = Integer.parseInt(GetConfig.getV2Config(tiny_data, "v2_configType="));
                    } catch (e: Exception) {
                        vmess.configType = EConfigType.VMESS.value;
                    }
                    try {
                        vmess.configVersion = Integer.parseInt(GetConfig.getV2Config(tiny_data, "v2_configVersion="));
                    } catch (e: Exception) {
                        vmess.configVersion = 2;
                    }
                    // Every bean built from this key=value form gets the same fixed guid.
                    vmess.guid = "4d5f85bb0a404f0b82817b88148b450a";
                    vmess.address = GetConfig.getV2Config(tiny_data, "v2_address=");
                    try {
                        vmess.port = Integer.parseInt(GetConfig.getV2Config(tiny_data, "v2_port="));
                    } catch (e: Exception) {
                        vmess.port = 0;
                    }
                    val dnsip = GetConfig.getV2Config(tiny_data, "v2_dnsip=");
                    if (!TextUtils.isEmpty(dnsip)) {
                        AngApplication.app!!.defaultDPreference.setPrefString("pref_remote_dns", dnsip!!.replace(":53", ""))
                    }
                    vmess.testResult = GetConfig.getV2Config(tiny_data, "v2_testResult=");
                    vmess.subid = GetConfig.getV2Config(tiny_data, "v2_subid=");
                    // The bean's id and security fields change meaning by type. For SOCKS they
                    // hold user and password, for Shadowsocks password and method, and for Trojan
                    // only the password. All other types read the full set of stream fields below.
                    if (vmess.configType == EConfigType.SOCKS.value) {
                        vmess.id = GetConfig.getV2Config(tiny_data, "v2_user=");
                        vmess.security = GetConfig.getV2Config(tiny_data, "v2_pass=");
                    } else if (vmess.configType == EConfigType.SHADOWSOCKS.value) {
                        vmess.id = GetConfig.getV2Config(tiny_data, "v2_pass=");
                        vmess.security = GetConfig.getV2Config(tiny_data, "v2_method=");
                    } else if (vmess.configType == EConfigType.TROJAN.value) {
                        vmess.id = GetConfig.getV2Config(tiny_data, "v2_pass=");
                    } else {
                        vmess.id = GetConfig.getV2Config(tiny_data, "v2_id=");
                        try {
                            vmess.alterId = Integer.parseInt(GetConfig.getV2Config(tiny_data, "v2_alterId="));
                        } catch (e: Exception) {
                            vmess.alterId = 0;
                        }
                        vmess.encryption = GetConfig.getV2Config(tiny_data, "v2_encryption=");
                        // An empty encryption becomes none and an empty flow becomes
                        // xtls-rprx-origin.
                        if (TextUtils.isEmpty(vmess.encryption)) {
                            vmess.encryption = "none";
                        }
                        vmess.flow = GetConfig.getV2Config(tiny_data, "v2_flow=");
                        if (TextUtils.isEmpty(vmess.flow)) {
                            vmess.flow = "xtls-rprx-origin";
                        }
                        vmess.security = GetConfig.getV2Config(tiny_data, "v2_security=");
                        vmess.network = GetConfig.getV2Config(tiny_data, "v2_network=");
                        vmess.headerType = GetConfig.getV2Config(tiny_data, "v2_headerType=");
                        vmess.requestHost = GetConfig.getV2Config(tiny_data, "v2_requestHost=");
                        vmess.path = GetConfig.getV2Config(tiny_data, "v2_path=");
                        vmess.streamSecurity = GetConfig.getV2Config(tiny_data, "v2_streamSecurity=");
                        // A missing or empty v2_allowlnsecure gives false. Any other text but
                        // "false" turns it on.
                        vmess.allowlnsecure = if (TextUtils.isEmpty(GetConfig.getV2Config(tiny_data, "v2_allowlnsecure="))) {
                            false;
                        } else {
                            GetConfig.getV2Config(tiny_data, "v2_allowlnsecure=") != "false";
                        }
                    }
                    // The bean is registered with AngConfigManager and the mode is set to 1 before
                    // V2Proxy, so the service start sees the new server.
                    AngConfigManager.addServer(vmess, -1);
                    vpnStatus.vpn_mode = "1";
                    V2Proxy(isChecked);
                }
            }
        }
        return true
    }

    //点击事件
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            // Traffic settings dialog. The text box starts with the stored cookies. Because the
            // dialog is not cancellable, one of its buttons must be used. The neutral button opens
            // TrafficActivity without saving anything.
            R.id.menu_item_Traffic -> {
                val cookies = QzoneClass.读取设置(mContext, "cookies")
                val edit = EditText(mContext)
                edit.setSingleLine(true)
                edit.setTextColor(Color.BLACK)
                if (!TextUtils.isEmpty(cookies)) {
                    edit.setText(cookies)
                }
                AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle("监控设置")
                        .setMessage("如不能正常显示 请授权软件 显示悬浮窗 权限")
                        .setView(edit)
                        .setNeutralButton(R.string.menu_traffic) { _, _ -> startActivity(Intent(mContext, TrafficActivity::class.java)) }
                        .setPositiveButton(R.string.btn_ok) { dialog: DialogInterface?, which: Int ->
                            if (!TextUtils.isEmpty(edit.text.toString())) {
                                // OK with text containing either of the two host markers stores
                                // that text unchanged. Otherwise the values QzoneClass.explorer
                                // returns for ecs_token= and ecs_acc= (each ending at ;) are saved
                                // as ecs_token=<token>; ecs_acc=<acc>;. If either value is empty a
                                // toast is shown, and if explorer throws the setting is left
                                // unchanged with no message.
                                val ecs_token: String
                                val ecs_acc: String
                                if (edit.text.toString().contains("wx.xmt.189.cn") || edit.text.toString().contains("xmtwx.crm.189.cn")) {
                                    QzoneClass.保存设置(this, "cookies", edit.text.toString())
                                    return@setPositiveButton
                                }
                                try {
                                    ecs_token = QzoneClass.explorer(edit.text.toString(), "ecs_token=", ";")
                                    ecs_acc = QzoneClass.explorer(edit.text.toString(), "ecs_acc=", ";")
                                } catch (e: Exception) {
                                    return@setPositiveButton
                                }
                                if (!TextUtils.isEmpty(ecs_token) && !TextUtils.isEmpty(ecs_acc)) {
                                    QzoneClass.保存设置(this, "cookies", "ecs_token=$ecs_token; ecs_acc=$ecs_acc;")
                                } else {
                                    Toast.makeText(this, "未找到可用cookie！请检查ecs_token ecs_acc", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // Empty input clears the cookies setting. The isRunning setter
                                // then no longer starts or stops TrafficService.
                                QzoneClass.保存设置(this, "cookies", "")
                            }
                        }
                        .setCancelable(false)
                        .show()
            }
            R.id.menu_item_about -> {
                AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(getString(R.string.app_name) + " " + GetPackageInfo.getVersionName(mContext))
                        .setMessage(R.string.about_info)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show()
            }
            R.id.menu_item_paste -> {
                // Importing is refused while the VPN runs, as it is for file import, delete-all
                // and subscription update.
                if (vpnStatus.isRunning) {
                    T.showLong(mContext, getString(R.string.close_vpn_help))
                    return true
                }
                val data = Utils.getClipboard(this)
                // The default file name is a random number from 0 to 99999, which the user can
                // edit in the dialog.
                val filename = Random().nextInt(100000).toString()
                if (TextUtils.isEmpty(data)) {
                    T.showLong(mContext, getString(R.string.config_err))
                } else {
                    val edit = EditText(mContext)
                    edit.setSingleLine(true)
                    edit.setTextColor(Color.BLACK)
                    edit.setText(filename)
                    // Text without a share link scheme is stored as it is, but only if it has one
                    // of the three config markers. The entry path is built here as <external
                    // storage>/tiny/<name>.conf rather than returned by WriteTxtFile. Text with
                    // http_first=" is listed as tiny and everything else as vmess.
                    if (!data!!.contains("vmess://") && !data.contains("socks://") && !data.contains("ss://") && !data.contains("trojan://")) {
                        if (!data.contains("http_first=\"") && !data.contains("v2_address=") && !data.contains("inbounds")) {
                            Toast.makeText(this, R.string.import_config_err, Toast.LENGTH_SHORT).show()
                            return true
                        }
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("配置名称")
                                .setView(edit)
                                .setPositiveButton(R.string.btn_ok) { _, _ ->
                                    if (QzoneClass.WriteTxtFile(data, edit.text.toString())) {
                                        val apppath = Environment.getExternalStorageDirectory().toString() + "/tiny/" + edit.text.toString() + ".conf"
                                        Toast.makeText(mContext, getString(R.string.import_config_ok), Toast.LENGTH_LONG).show()
                                        val keyword = QzoneClass.读取设置(mContext, "TINY_CONFIG")
                                        T.showLong(mContext, getString(R.string.import_config_ok))
                                        if (!keyword.contains(edit.text.toString())) {
                                            if (data.contains("http_first=\"")) {
                                                addList(edit.text.toString(), apppath, AppConfig.EConfigType.tiny)
                                            } else {
                                                addList(edit.text.toString(), apppath, AppConfig.EConfigType.vmess)
                                            }
                                        }
                                        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                                .setTitle(getString(R.string.config_cat))
                                                .setMessage(data)
                                                .setPositiveButton(R.string.btn_ok, null)
                                                .setCancelable(false)
                                                .show()
                                    } else {
                                        T.showLong(mContext, getString(R.string.import_config_err))
                                    }
                                }
                                .setCancelable(false)
                                .show()
                        return true;
                    } else if (AngConfigManager.configs.vmess.size != 0) {
                        AngConfigManager.removeServer(0)
                    }
                    // A count above 0 means at least one server was parsed. Otherwise an import
                    // error toast is shown.
                    if (AngConfigManager.importBatchConfig(data, "", false) > 0) {
                        var v2rayConf: String?
                        when (AngConfigManager.configs.vmess[0].configType) {
                            EConfigType.SHADOWSOCKS.value -> {
                                v2rayConf = Utils.readTextFromAssets(v2rayApplication, "v2ray_shadowsocks.txt")
                                v2rayConf = v2rayConf?.replace("{address}", AngConfigManager.configs.vmess[0].address)?.replace("{port}", AngConfigManager.configs.vmess[0].port.toString())?.replace("{pass}", AngConfigManager.configs.vmess[0].id)?.replace("{method}", AngConfigManager.configs.vmess[0].security)?.replace("{dnsip}", "8.8.8.8")?.replace("{configType}", AngConfigManager.configs.vmess[0].configType.toString())?.replace("{configVersion}", AngConfigManager.configs.vmess[0].configVersion.toString())?.replace("{testResult}", AngConfigManager.configs.vmess[0].testResult!!)?.replace("{subid}", AngConfigManager.configs.vmess[0].subid!!)
                            }
                            EConfigType.SOCKS.value -> {
                                v2rayConf = Utils.readTextFromAssets(v2rayApplication, "v2ray_socks.txt")
                                v2rayConf = v2rayConf?.replace("{address}", AngConfigManager.configs.vmess[0].address)?.replace("{port}", AngConfigManager.configs.vmess[0].port.toString())?.replace("{user}", AngConfigManager.configs.vmess[0].id)?.replace("{pass}", AngConfigManager.configs.vmess[0].security)?.replace("{dnsip}", "114.114.114.114")?.replace("{configType}", AngConfigManager.configs.vmess[0].configType.toString())?.replace("{configVersion}", AngConfigManager.configs.vmess[0].configVersion.toString())?.replace("{testResult}", AngConfigManager.configs.vmess[0].testResult!!)?.replace("{subid}", AngConfigManager.configs.vmess[0].subid!!)
                            }
                            EConfigType.TROJAN.value -> {
                                v2rayConf = Utils.readTextFromAssets(v2rayApplication, "v2ray_trojan.txt")
                                v2rayConf = v2rayConf?.replace("{address}", AngConfigManager.configs.vmess[0].address)?.replace("{port}", AngConfigManager.configs.vmess[0].port.toString())?.replace("{pass}", AngConfigManager.configs.vmess[0].id)?.replace("{dnsip}", "8.8.8.8")?.replace("{configType}", AngConfigManager.configs.vmess[0].configType.toString())?.replace("{configVersion}", AngConfigManager.configs.vmess[0].configVersion.toString())?.replace("{testResult}", AngConfigManager.configs.vmess[0].testResult!!)?.replace("{subid}", AngConfigManager.configs.vmess[0].subid!!)
                            }
                            else -> {
                                v2rayConf = Utils.readTextFromAssets(v2rayApplication, "v2ray.txt")
                                v2rayConf = v2rayConf?.replace("{address}", AngConfigManager.configs.vmess[0].address)?.replace("{port}", AngConfigManager.configs.vmess[0].port.toString())?.replace("{id}", AngConfigManager.configs.vmess[0].id)?.replace("{dnsip}", "8.8.8.8")?.replace("{alterId}", AngConfigManager.configs.vmess[0].alterId.toString())?.replace("{security}", AngConfigManager.configs.vmess[0].security)?.replace("{network}", AngConfigManager.configs.vmess[0].network)?.replace("{headerType}", AngConfigManager.configs.vmess[0].headerType)?.replace("{requestHost}", AngConfigManager.configs.vmess[0].requestHost)?.replace("{path}", AngConfigManager.configs.vmess[0].path)?.replace("{streamSecurity}", AngConfigManager.configs.vmess[0].streamSecurity)?.replace("{allowlnsecure}", AngConfigManager.configs.vmess[0].allowlnsecure.toString())?.replace("{configType}", AngConfigManager.configs.vmess[0].configType.toString())?.replace("{configVersion}", AngConfigManager.configs.vmess[0].configVersion.toString())?.replace("{testResult}", AngConfigManager.configs.vmess[0].testResult!!)?.replace("{subid}", AngConfigManager.configs.vmess[0].subid!!)
                            }
                        }
                        // The server is removed again after its values are copied into the
                        // template text, so AngConfigManager does not keep it. From here on the
                        // written file carries it.
                        AngConfigManager.removeServer(0);
                        AlertDialog.Builder(mContext, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setTitle("配置名称")
                                .setView(edit)
                                .setPositiveButton(R.string.btn_ok) { _, _ ->
                                    if (QzoneClass.WriteTxtFile(v2rayConf, edit.text.toString())) {
                                        val apppath = Environment.getExternalStorageDirectory().toString() + "/tiny/" + edit.text.toString() + ".conf"
                                        Toast.makeText(mContext, getString(R.string.import_config_ok), Toast.LENGTH_LONG).show()
                                        val keyword = QzoneClass.读取设置(mContext, "TINY_CONFIG")
                                        if (!keyword.contains(edit.text.toString())) {
                                            addList(edit.text.toString(),
                                                    apppath, AppConfig.EConfigType.vmess)
                                            T.showLong(mContext, getString(R.string.import_config_ok))
                                        }
                                        AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                                .setTitle(getString(R.string.config_cat))
                                                .setMessage(v2rayConf)
                                                .setPositiveButton(R.string.btn_ok, null)
                                                .setCancelable(false)
                                                .show()
                                    } else {
                                        T.showLong(mContext, getString(R.string.import_config_err))
                                    }
                                }
                                .setCancelable(false)
                                .show()
                    } else {
                        Toast.makeText(this, R.string.import_config_err, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            R.id.menu_item_import -> {
                if (vpnStatus.isRunning) {
                    T.showLong(mContext, getString(R.string.close_vpn_help))
                    return true
                }
                // Single-file picker that starts in <external storage>/tiny. The chosen path comes
                // back in onActivityResult under FILE_REQUEST_CODE.
                LFilePicker()
                        .withTitle(getString(R.string.file_picker_name))
                        .withBackgroundColor("#1E90FF")
                        .withNotFoundBooks(getString(R.string.file_picker_no))
                        .withMutilyMode(false)
                        .withActivity(this)
                        .withRequestCode(FILE_REQUEST_CODE)
                        .withStartPath(Environment.getExternalStorageDirectory().toString() + "/tiny")
                        .withIconStyle(1)
                        .start()
            }

            R.id.menu_item_del_allconfig -> {
                if (vpnStatus.isRunning) {
                    T.showLong(mContext, getString(R.string.close_vpn_help))
                    return true
                }
                // Clears the stored list JSON, sets the saved index to -1 and empties the
                // in-memory list, then shows the welcome text. This branch deletes no files
                // itself.
                QzoneClass.保存设置(mContext, "TINY_CONFIG", "")
                QzoneClass.保存设置(mContext, "INDEX_CONFIG", "-1")
                TinyConfigManager.configs.tiny.clear()
                TinyConfigManager.configs.index = -1
                adapter.updateConfigList()
                scrollViewLog!!.visibility = View.VISIBLE
                textViewLog!!.text = getString(R.string.welcome_info)
                main_recyclerview!!.visibility = View.GONE
            }
            R.id.menu_item_forwardudp -> {
                // Opens GostActivity, which unlike most other menu actions is allowed while the
                // VPN runs.
                val intent = Intent(mContext, GostActivity::class.java)
                startActivity(intent)
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout)
            }

            R.id.menu_item_sub_update ->
            {
                if (vpnStatus.isRunning) {
                    T.showLong(mContext, getString(R.string.close_vpn_help))
                    return true
                }
                importConfigViaSub()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Every branch listed above reports the item as handled, and unknown ids go to the default
        // handling.
        return true
    }

    /**
     * Starts one ImportSubTask in the background for each enabled subscription with a non-empty
     * id, remark and URL that Utils.isValidUrl accepts. Subscriptions that fail these checks are
     * skipped without a message. The return value is true once the tasks are launched, not once
     * they finish, and false only if the loop itself throws.
     */
    fun importConfigViaSub(): Boolean {
        try {
            Toast.makeText(this, R.string.title_sub_update, Toast.LENGTH_SHORT).show()
            val subscriptions : ArrayList<AngConfig.SubItemBean> = AngConfigManager.configs.subItem
            for (k in 0 until subscriptions.size)  {
                val id = subscriptions[k].id
                val remarks = subscriptions[k].remarks
                val url = subscriptions[k].url
                if (TextUtils.isEmpty(id)
                        || TextUtils.isEmpty(remarks)
                        || TextUtils.isEmpty(url)
                        || !subscriptions[k].enable) {
                    continue
                }
                if (Utils.isValidUrl(url)) {
                    doAsync(ImportSubTask(this, url, remarks))
                }
            }
            return true;
        } catch (e: Exception) {
            e.printStackTrace()
            return false;
        }
    }

    /**
     * A request equal to the current state does nothing. Otherwise the switch is disabled until
     * ReceiveMessageHandler sets isRunning, or until onActivityResult re-enables it when the user
     * cancels the VPN consent.
     */
    fun V2Proxy(isChecked: Boolean) {
        //如果是使用Xray
        if (vpnStatus.isRunning != isChecked) {
            switchProxy!!.isEnabled = false;
            if (isChecked) {
                prepareStartService();
            } else {
                Utils.stopVService(this);
            }
        }
    }

    /**
     * Clears the log first. VpnService.prepare returns null when consent is already granted, and
     * then the service starts at once. Otherwise the system consent screen opens, and its result
     * arrives under START_V2_VPN_SERVICE_REQUEST_CODE.
     */
    fun prepareStartService() {
        textViewLog!!.text = ""
        GL_HISTORY_LOGS = ""
        onLogReceived("starting...")
        val intentPrepare = VpnService.prepare(this)
        if (intentPrepare == null) {
            startV2Ray()
        } else {
            startActivityForResult(intentPrepare, START_V2_VPN_SERVICE_REQUEST_CODE)
        }
    }

    fun startV2Ray() {
        // Starts the service through Utils.startVService. It is reached either directly from
        // prepareStartService or after the consent result.
        Utils.startVService(this)
    }

    fun TinyProxy(isChecked: Boolean) {
        // Same guard as V2Proxy: a request equal to vpnStatus.isRunning does nothing.
        if (vpnStatus.isRunning != isChecked) {
            //如果是TinyProxy
            switchProxy!!.isEnabled = false
            if (isChecked) {
                val intent = VpnService.prepare(this)
                if (intent == null) {
                    startVPNService()
                } else {
                    startActivityForResult(intent, START_VPN_SERVICE_REQUEST_CODE)
                }
            } else {
                // Stopping needs no consent. The switch stays disabled until the service
                // broadcasts that it has stopped.
                LocalVpnService.stopTiny(this)
            }
        }
    }

    /**
     * Reached after VPN consent is granted or already held. It clears the log and its copy before
     * starting LocalVpnService.
     */
    fun startVPNService() {
        textViewLog!!.text = ""
        GL_HISTORY_LOGS = ""
        onLogReceived("starting...")
        LocalVpnService.startTiny(this)
    }

    var sCheckBox = 0
        private set

    /**
     * Writes a line as [HH:MM:SS] text, with each time field padded to two digits, for example
     * 9:05:07 gives [09:05:07] starting.... When the view already has more than 200 laid-out
     * lines, wraps included, it is cleared first. It touches the TextView, so callers must be on
     * the UI thread.
     */
    fun onLogReceived(logString: String) {
        mCalendar!!.timeInMillis = System.currentTimeMillis()
        val mString = String.format("[%1\$02d:%2\$02d:%3\$02d] %4\$s\n",
                mCalendar!![Calendar.HOUR_OF_DAY],
                mCalendar!![Calendar.MINUTE],
                mCalendar!![Calendar.SECOND],
                logString)
        if (textViewLog!!.lineCount > 200) textViewLog!!.text = ""
        textViewLog!!.append(mString)
        if (textViewLog!!.text == null) {
            GL_HISTORY_LOGS = ""
        } else {
            // Keeps GL_HISTORY_LOGS equal to the full text shown after this append.
            GL_HISTORY_LOGS = textViewLog!!.text.toString()
        }
    }

    fun logs() {
        // Runs TinyActivityLogsTask in the background with the activity. The isRunning setter
        // calls it when the service reports that it is running.
        doAsync(TinyActivityLogsTask(this))
    }

    fun updateNetwork() {
        // Runs the network test only while the VPN runs and the NetWork setting is non-empty. The
        // two banner lines are logged before NetworkCheckTask starts in the background.
        if (vpnStatus.isRunning && !TextUtils.isEmpty(QzoneClass.读取设置(mContext, "NetWork"))) {
            onLogReceived("✈✈✈✈✈✈✈✈✈✈✈✈✈✈✈✈")
            onLogReceived("正在进行网络测试！可能需要几秒钟时间")
            TestNetwork()
        }
    }

    fun TestCnsServer() {
        // Runs CnsCheckTask in the background. TestGostServer below does the same with
        // GostCheckTask.
        doAsync(CnsCheckTask(this))
    }

    fun TestGostServer() {
        doAsync(GostCheckTask(this))
    }

    fun TestNetwork() {
        doAsync(NetworkCheckTask(this))
    }

    /**
     * When the permissions screen reports denial the activity finishes. Request code 1 matches no
     * branch below, so it then falls through to the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            finish()
        }
        when (requestCode) {
            START_VPN_SERVICE_REQUEST_CODE//Tiny
            -> if (resultCode == RESULT_OK) {
                startVPNService()
            } else {
                switchProxy!!.isChecked = false
                switchProxy!!.isEnabled = true
                onLogReceived("canceled.")
            }
            START_V2_VPN_SERVICE_REQUEST_CODE//V2Ray
            -> if (resultCode == RESULT_OK) {
                startV2Ray()
            } else {
                switchProxy!!.isChecked = false
                switchProxy!!.isEnabled = true
                onLogReceived("canceled.")
            }
            FILE_REQUEST_CODE -> {
                // Only the first chosen path is used. A cancelled picker (null data) or an empty
                // list shows the no-file message.
                val list = data?.getStringArrayListExtra("paths")
                if (list == null || list.isEmpty()) {
                    T.showLong(mContext, getString(R.string.file_picker_no));
                    return;
                }
                val path = list.get(0)
                importConfig(path)
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The list name is the last path segment up to its first dot, for example
     * /sdcard/tiny/my.cfg.conf gives my. The file must contain one of the three markers. It is
     * listed as tiny when it has http_first=" and as vmess otherwise, and its text is shown in a
     * dialog either way.
     */
    private fun importConfig(filePath: String) {
        if (TextUtils.isEmpty(filePath)) {
            T.showLong(mContext, getString(R.string.file_picker_no))
            return
        }
        val data = QzoneClass.getConfig(filePath)
        if (TextUtils.isEmpty(data)) {
            T.showLong(mContext, getString(R.string.config_err))
        } else {
            val keyword = QzoneClass.读取设置(mContext, "TINY_CONFIG")
            var filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length)
            if (filename.contains(".")) {
                filename = filename.substring(0, filename.indexOf("."))
            }
            if (!data!!.contains("v2_address=") && !data.contains("inbounds") && !data.contains("http_first=\"")) {
                T.showLong(mContext, getString(R.string.import_config_err))
            } else {
                if (!keyword.contains(filename)) {
                    if (data.contains("http_first=\"")) {
                        addList(filename, filePath, AppConfig.EConfigType.tiny)
                    } else {
                        addList(filename, filePath, AppConfig.EConfigType.vmess)
                    }
                }
                T.showLong(mContext, getString(R.string.import_config_ok))
                AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                        .setTitle(getString(R.string.config_cat))
                        .setMessage(data)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show()
            }
        }
    }

    //动态权限
    private fun startPermissionsActivity() {
        // Opens PermissionsActivity with REQUEST_CODE for every entry in PERMISSIONS. A denial
        // result makes onActivityResult finish this activity.
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, *PERMISSIONS)
    }

    /**
     * On API 26 and higher the service is started as a foreground service. Android then requires
     * it to call startForeground soon after it starts.
     */
    private fun startProxyService() {
        //启动proxy
        val intent = Intent(this, LocalProxyService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        //由于动态权限的特殊性，我们需要在onResume方法中判断是否需要申请权限。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 缺少权限时, 进入权限配置页面
            if (mPermissionsChecker!!.lacksPermissions(*PERMISSIONS)) {
                startPermissionsActivity()
            }
        }
    }

    override fun onDestroy() {
        // Both releases pair with registrations made in onCreate. The !! assumes
        // initNetworkInfoListener has already run there.
        unregisterReceiver(mMsgReceive)
        connectivityManager!!.unregisterNetworkCallback(networkCallback!!)
        connectivityManager = null;
        super.onDestroy()
    }

    /**
     * Holds the activity through a SoftReference so the receiver does not keep it strongly. When
     * the reference is cleared, vpnStatus is still updated but all UI work is skipped. vpnStatus
     * is always set before activity.isRunning because the setter reads vpnStatus. Keys 11 and 31
     * mean running, with 31 also showing a success toast. Keys 12, 32 and 41 mean stopped, with 32
     * showing a failure toast.
     */
    private class ReceiveMessageHandler internal constructor(activity: TinyActivity) : BroadcastReceiver() {
        internal var mReference: SoftReference<TinyActivity> = SoftReference(activity)
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val activity = mReference.get()
            try {
                // A null intent gives a null key and a missing extra gives 0, and neither matches
                // any branch.
                val key = intent?.getIntExtra("key", 0)
                //按服务发来的状态码更新界面
                when (key) {
                    11 -> {
                        vpnStatus.isRunning = true
                        activity?.isRunning = true
                    }
                    12 -> {
                        vpnStatus.isRunning = false
                        activity?.isRunning = false
                    }
                    31 -> {
                        if (activity != null) {
                            Toast.makeText(activity, R.string.toast_services_success, Toast.LENGTH_SHORT).show()
                        }
                        vpnStatus.isRunning = true
                        activity?.isRunning = true
                    }
                    32 -> {
                        if (activity != null) {
                            Toast.makeText(activity, R.string.toast_services_failure, Toast.LENGTH_SHORT).show()
                        }
                        vpnStatus.isRunning = false
                        activity?.isRunning = false
                    }
                    41 -> {
                        vpnStatus.isRunning = false
                        activity?.isRunning = false
                    }
                    1212 -> {
                        // Key 1212 carries a log line in the content extra. A missing extra throws
                        // at !!, and the catch below prints it.
                        val msgcontent = intent?.getStringExtra("content")
                        activity?.onLogReceived(msgcontent!!)
                    }
                    // Key 1214 restarts a proxy. A mode that is non-empty and not 0 restarts
                    // V2Proxy, and any other mode, including empty, restarts TinyProxy. Both calls
                    // ignore a request that matches the current running state.
                    1214 -> if (!TextUtils.isEmpty(vpnStatus.vpn_mode) &&
                            vpnStatus.vpn_mode != "0") activity?.V2Proxy(true) else activity?.TinyProxy(true);
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Keeps a callback for the default network request for the activity's whole lifetime.
     * ConnectivityManager runs these callbacks off the main thread. The restart therefore goes
     * through a broadcast to the receiver, and the stop path runs through runOnUiThread.
     */
    fun initNetworkInfoListener () {
            connectivityManager = applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            //创建默认的网络状态对象 NetworkRequest
            val request = NetworkRequest.Builder().build()
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                //网络可用的回调
                override fun onAvailable(network: Network) {
                    // Acts only when the app_ziqi setting is non-empty and the menu switch exists.
                    // Otherwise a new network is ignored.
                    if (!TextUtils.isEmpty(QzoneClass.读取设置(mContext, "app_ziqi")) && switchProxy != null) {
                    val netType: NetworkInfo = connectivityManager!!.getNetworkInfo(network);
                    // A non-zero subtype asks for a restart by broadcasting 1214, so the restart
                    // runs in the receiver. A subtype of 0 stops, on the main thread, whichever
                    // proxy matches the last loaded tiny_data.
                    if (netType.subtype != 0) {
                            // A non-empty tiny_data without http_first=" selects mode 1, and
                            // everything else selects 0. For example, if the switch was never
                            // toggled, tiny_data is empty, so mode 0 makes the receiver call
                            // TinyProxy(true).
                            if (!TextUtils.isEmpty(tiny_data) && !tiny_data.contains("http_first=\"")) {
                                vpnStatus.vpn_mode = "1"
                            } else vpnStatus.vpn_mode = "0";
                            MessageUtil.sendMsg2UI(mContext, 1214, "");
                        } else runOnUiThread {
                            if (!TextUtils.isEmpty(tiny_data) && !tiny_data.contains("http_first=\"")) {
                                vpnStatus.vpn_mode = "1"
                                V2Proxy(false);
                            } else {
                                vpnStatus.vpn_mode = "0";
                                TinyProxy(false);
                            }
                        }
                    }
                    super.onAvailable(network)
                }

                //网络断开的回调
                override fun onLost(network: Network) {
                    // A lost network is only printed. Nothing is stopped or restarted here.
                    println("网络断开")
                    super.onLost(network)
                }
            }
            // The callback stays registered until onDestroy unregisters it.
            connectivityManager!!.requestNetwork(request, networkCallback!!)
    }

    companion object {
        /**
         * Request codes for the two VPN consent screens. onActivityResult tells them apart to
         * decide which service to start.
         */
        private const val START_VPN_SERVICE_REQUEST_CODE = 1985
        private const val START_V2_VPN_SERVICE_REQUEST_CODE = 0
        /**
         * Request code for PermissionsActivity. Its denial result finishes this activity.
         */
        const val REQUEST_CODE = 1

        /**
         * Request code for the file picker. Its result carries the chosen paths in the paths
         * extra.
         */
        const val FILE_REQUEST_CODE = 1996
        /**
         * Checked on every resume from API 23 and passed to PermissionsActivity when any of them
         * is missing.
         */
        val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE)
    }

}
