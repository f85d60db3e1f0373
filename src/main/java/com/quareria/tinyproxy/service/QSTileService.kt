/*
 * Provides a Quick Settings tile that starts and stops proxying in one of two modes kept in
 * vpnStatus.vpn_mode. Mode "0" runs the Tiny configuration through LocalVpnService. Mode "1" runs
 * the V service through Utils, either on a configuration containing inbounds or on a server built
 * from v2_ prefixed entries in the Tiny text. Each start also launches LocalProxyService. The tile
 * reflects state through setState, called from onStartListening and from broadcasts caught by
 * ReceiveMessageHandler; onClick itself never calls setState, so the tile changes only once such a
 * broadcast arrives.
 */
package com.quareria.tinyproxy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.text.TextUtils
import android.widget.Toast

import com.quareria.tinyproxy.AngApplication
import com.quareria.tinyproxy.R
import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.LocalVpnService
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.extension.defaultDPreference
import com.quareria.tinyproxy.httpproxy.LocalProxyService
import com.quareria.tinyproxy.util.AngConfigManager
import com.quareria.tinyproxy.util.MessageUtil
import com.quareria.tinyproxy.util.Utils

import java.lang.ref.SoftReference

class QSTileService : TileService() {

    /**
     * Registered in onStartListening and unregistered in onStopListening; null while the tile is
     * not listening.
     */
    private var mMsgReceive: BroadcastReceiver? = null

    /**
     * Only STATE_INACTIVE and STATE_ACTIVE change the tile; any other value leaves it as it is but
     * still calls updateTile. The active label is the stored config name, falling back to
     * TinyProxy.
     */
    fun setState(state: Int) {
        when (state) {
            Tile.STATE_INACTIVE -> {
                qsTile?.state = Tile.STATE_INACTIVE
                qsTile?.label = getString(R.string.app_name)
                qsTile?.icon = Icon.createWithResource(applicationContext, R.mipmap.rocket)
            }
            Tile.STATE_ACTIVE -> {
                qsTile?.state = Tile.STATE_ACTIVE
                qsTile?.label = defaultDPreference.getPrefString("pref_v2ray_config_name","TinyProxy")
                qsTile?.icon = Icon.createWithResource(applicationContext, R.mipmap.rocket)
            }
            else -> {
            }
        }
        qsTile?.updateTile()
    }

    override fun onStartListening() {
        super.onStartListening()
        // Starts out inactive; mode "1" becomes active only when a matching broadcast arrives,
        // while mode "0" is checked right below from vpnStatus.
        setState(Tile.STATE_INACTIVE)
        mMsgReceive = ReceiveMessageHandler(this)
        registerReceiver(mMsgReceive, IntentFilter("com.quareria.tinyproxy.action.activity"))
        // Sends code 1 to the service; any reply broadcast on the registered action reaches the
        // receiver and updates the tile.
        MessageUtil.sendMsg2Service(this, 1, "")
        if(vpnStatus.vpn_mode == "0" && vpnStatus.isRunning) {
            setState(Tile.STATE_ACTIVE)
        }
    }

    override fun onStopListening() {
        super.onStopListening()
        // Must pair with the registration in onStartListening, or the receiver stays registered
        // after the tile stops listening.
        unregisterReceiver(mMsgReceive)
        mMsgReceive = null
    }

    override fun onClick() {
        super.onClick()
        when(qsTile.state) {
            Tile.STATE_INACTIVE -> {
                // Acts only when VpnService.prepare returns null, meaning VPN permission is
                // already granted; otherwise the click does nothing.
                if (VpnService.prepare(this) == null) {
                    // The local proxy service starts before the config is checked, so it also runs
                    // when the config is empty.
                    startProxyService()
                    val tiny = GetConfig.getTiny()
                    if (TextUtils.isEmpty(tiny)) {
                        Toast.makeText(this, "配置不存在！", Toast.LENGTH_SHORT).show()
                    } else {
                        // Mode is picked by content: http_first=" selects Tiny mode "0", inbounds
                        // selects mode "1" on the config as is, and anything else is parsed into a
                        // server below.
                        if (tiny.contains("http_first=\"")) {
                            vpnStatus.vpn_mode = "0"
                            LocalVpnService.startTiny(this)
                            vpnStatus.isRunning = true
                        } else {
                            if (tiny.contains("inbounds")) {
                                vpnStatus.vpn_mode = "1"
                                val ret = Utils.startVService(this)
                                if(!ret) {
                                    Toast.makeText(this, R.string.app_tile_first_use , Toast.LENGTH_SHORT).show()
                                }
                                return
                            } else {
                                //已有服务器时先移除第一个
                                if (AngConfigManager.configs.vmess.size != 0) {
                                    // Only one parsed server is kept: index 0 is removed before
                                    // the new one is added.
                                    AngConfigManager.removeServer(0)
                                }
                                //需要解析配置
                                val vmessBean: AngConfig.VmessBean = AngConfig.VmessBean()
                                // An unparsable or missing number falls back to a default; for
                                // example, v2_port=abc makes toInt throw, so port becomes 0, and
                                // configVersion likewise defaults to 2.
                                vmessBean.configType = try {
                                    GetConfig.getV2Config(tiny, "v2_configType=").toInt()
                                } catch (e: Exception) {
                                    EConfigType.VMESS.value
                                }
                                vmessBean.configVersion = try {
                                    GetConfig.getV2Config(tiny, "v2_configVersion=").toInt()
                                } catch (e: Exception) {
                                    2
                                }
                                // Every parsed server gets this same fixed guid.
                                vmessBean.guid = "4d5f85bb0a404f0b82817b88148b450a"
                                vmessBean.address = GetConfig.getV2Config(tiny, "v2_address=")
                                vmessBean.port = try {
                                    GetConfig.getV2Config(tiny, "v2_port=").toInt()
                                } catch (e: Exception) {
                                    0
                                }
                                //配置中有dns时写入远程dns设置
                                val dnsip = GetConfig.getV2Config(tiny, "v2_dnsip=")
                                if (!TextUtils.isEmpty(dnsip)) {
                                    AngApplication.app!!.defaultDPreference.setPrefString("pref_remote_dns", dnsip.replace(":53",""))
                                }

                                vmessBean.testResult = GetConfig.getV2Config(tiny, "v2_testResult=")
                                vmessBean.subid = GetConfig.getV2Config(tiny, "v2_subid=")

                                // Credential keys depend on type: SOCKS maps user and pass to id
                                // and security, Shadowsocks maps pass and method, Trojan takes
                                // only pass, and every other type reads the full v2_id field set.
                                if (vmessBean.configType == EConfigType.SOCKS.value) {
                                    vmessBean.id = GetConfig.getV2Config(tiny, "v2_user=")
                                    vmessBean.security = GetConfig.getV2Config(tiny, "v2_pass=")
                                } else if (vmessBean.configType == EConfigType.SHADOWSOCKS.value) {
                                    vmessBean.id = GetConfig.getV2Config(tiny, "v2_pass=")
                                    vmessBean.security = GetConfig.getV2Config(tiny, "v2_method=")
                                } else if (vmessBean.configType == EConfigType.TROJAN.value) {
                                    vmessBean.id = GetConfig.getV2Config(tiny, "v2_pass=")
                                } else {
                                    vmessBean.id = GetConfig.getV2Config(tiny, "v2_id=")
                                    vmessBean.alterId = try {
                                        GetConfig.getV2Config(tiny, "v2_alterId=").toInt()
                                    } catch (e: Exception) {
                                        0
                                    }

                                    vmessBean.encryption = GetConfig.getV2Config(tiny, "v2_encryption=")
                                    // Empty encryption defaults to none and empty flow to
                                    // xtls-rprx-origin.
                                    if(TextUtils.isEmpty(vmessBean.encryption))
                                    vmessBean.encryption = "none"

                                    vmessBean.flow = GetConfig.getV2Config(tiny, "v2_flow=")
                                    if(TextUtils.isEmpty(vmessBean.flow))
                                        vmessBean.flow = "xtls-rprx-origin"

                                    vmessBean.security = GetConfig.getV2Config(tiny, "v2_security=")
                                    vmessBean.network = GetConfig.getV2Config(tiny, "v2_network=")
                                    vmessBean.headerType = GetConfig.getV2Config(tiny, "v2_headerType=")
                                    vmessBean.requestHost = GetConfig.getV2Config(tiny, "v2_requestHost=")
                                    vmessBean.path = GetConfig.getV2Config(tiny, "v2_path=")

                                    vmessBean.streamSecurity = GetConfig.getV2Config(tiny, "v2_streamSecurity=")

                                    val allowInsecure = GetConfig.getV2Config(tiny, "v2_allowlnsecure=")
                                    // True for any non-empty value other than exactly false, so
                                    // FALSE or 0 also count as true.
                                    vmessBean.allowlnsecure =
                                        !TextUtils.isEmpty(allowInsecure) && allowInsecure != "false"
                                }

                                AngConfigManager.addServer(vmessBean, -1)

                                vpnStatus.vpn_mode = "1"
                                val ret = Utils.startVService(this)
                                if(!ret) {
                                    Toast.makeText(this, R.string.app_tile_first_use , Toast.LENGTH_SHORT).show()
                                }
                                return
                            }
                        }
                    }
                }
            }
            Tile.STATE_ACTIVE -> {
                // Tiny mode clears isRunning before stopping, so a later onStartListening shows
                // the tile as inactive.
                if(vpnStatus.vpn_mode == "0") {
                    vpnStatus.isRunning = false
                    LocalVpnService.stopTiny(this)
                } else {
                    Utils.stopVService(this)
                }

            }
        }
    }

    private fun startProxyService() {
        // Android O and later require startForegroundService for a background start;
        // LocalProxyService then calls startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, LocalProxyService::class.java))
        } else {
            startService(Intent(this, LocalProxyService::class.java))
        }
    }

    private class ReceiveMessageHandler(context: QSTileService) : BroadcastReceiver() {
        /**
         * A soft reference lets the tile service be reclaimed; once it is cleared, get returns
         * null and the setState calls below are skipped.
         */
        internal var mReference: SoftReference<QSTileService> = SoftReference(context)

        override fun onReceive(ctx: Context, intent: Intent?) {
            val context = mReference.get()
            // A missing intent yields null and a missing key yields 0; neither matches, so the
            // tile is left unchanged.
            when (intent?.getIntExtra("key", 0)) {
                11,
                31 -> {
                    context?.setState(Tile.STATE_ACTIVE)
                }
                12,
                32,
                41 -> {
                    context?.setState(Tile.STATE_INACTIVE)
                }
            }
        }
    }
}
