package com.quareria.tinyproxy

import android.os.Environment
import android.service.quicksettings.Tile
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.quareria.tinyproxy.core.LocalVpnService
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.service.QSTileService
import com.quareria.tinyproxy.service.V2RayVpnService
import com.quareria.tinyproxy.ui.TinyActivity
import libv2ray.Libv2ray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** What the engine tests share: config files, the main screen and its switch. */
internal object EngineKit {
    /** Writes a config file and selects it, as a tap on its row does. */
    fun select(name: String, text: String) {
        val file = File(Environment.getExternalStorageDirectory(), "tiny/$name.conf")
        file.parentFile!!.mkdirs()
        file.writeText(text)
        QzoneClass.保存设置(RuntimeEnvironment.getApplication(), "FilePath", file.path)
    }

    fun tiny(port: Int) = "http_ip=127.0.0.1;\nhttp_port=$port;\nhttp_first=\"[M] [U] [V]\\r\\nHost: [H]\\r\\n\";\n" +
            "https_ip=127.0.0.1;\nhttps_port=$port;\nhttps_first=\"[M] [H] [V]\\r\\nHost: [H]\\r\\n\";\n"

    fun open(): TinyActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*TinyActivity.PERMISSIONS)
        return Robolectric.buildActivity(TinyActivity::class.java).setup().get()
    }

    fun switchOf(activity: TinyActivity) =
            activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_switch).actionView as SwitchCompat

    /** VPN consent given (Robolectric's VpnService.prepare asks for it by default). */
    fun consent() = ShadowVpnService.setPrepareResult(null)

    fun reset() {
        Host.destroyAll()
        vpnStatus.isRunning = false
        vpnStatus.vpn_mode = ""
    }
}

@RunWith(RobolectricTestRunner::class)
class VEngineTest {
    private val vmess = "v2_configType=1;\nv2_address=127.0.0.1;\nv2_port=10086;\nv2_id=b831381d-6324-4d53-ad4f-8cda48b30811;\nv2_security=auto;\nv2_streamSecurity=tls;\n"
    private val ss = "v2_configType=3;\nv2_address=127.0.0.1;\nv2_port=8388;\nv2_pass=secret;\nv2_method=aes-256-gcm;\n"

    @Before
    fun setUp() {
        EngineKit.consent()
        loopbackOnly()
    }

    @After
    fun tearDown() {
        EngineKit.reset()
    }

    private fun coreSettings(service: V2RayVpnService): JSONObject {
        val point = ReflectionHelpers.getField<Libv2ray.V2RayPoint>(service, "point")
        return JSONObject(point.configureFileContent).getJSONArray("outbounds").getJSONObject(0)
    }

    @Test
    fun switchRunsVEngineFromKeysLogsServerAndStops() {
        val activity = EngineKit.open()
        val switch = EngineKit.switchOf(activity)
        val log = activity.findViewById<TextView>(R.id.textViewLog)
        for ((type, config, fields) in listOf(
                Triple("vmess", vmess, listOf("\"address\":\"127.0.0.1\"", "\"port\":10086", "\"id\":\"b831381d-6324-4d53-ad4f-8cda48b30811\"")),
                Triple("shadowsocks", ss, listOf("\"port\":8388", "\"method\":\"aes-256-gcm\"", "\"password\":\"secret\"")))) {
            EngineKit.select(type, config)
            switch.isChecked = true
            Host.deliver()
            waitFor(what = "31 for $type") { vpnStatus.isRunning && switch.isEnabled }
            assertTrue(switch.isChecked)
            val outbound = coreSettings(Host.get<V2RayVpnService>()!!)
            assertEquals(type, outbound.getString("protocol"))
            val settings = outbound.getJSONObject("settings").toString()
            fields.forEach { assertTrue("$it in $settings", settings.contains(it)) }
            // The key form without v2_allowlnsecure keeps certificate checks on.
            if (type == "vmess") assertFalse(outbound.getJSONObject("streamSettings").getJSONObject("tlsSettings").getBoolean("allowInsecure"))
            waitFor(what = "log dump of $type") { log.text.contains("配置类型: $type") }
            assertTrue(log.text.contains("服务器-IP: 127.0.0.1") && log.text.contains("服务器-端口: " + if (type == "vmess") "10086" else "8388"))

            switch.isChecked = false
            waitFor(what = "41 for $type") { !vpnStatus.isRunning && switch.isEnabled }
            assertFalse(switch.isChecked)
            assertNull(Host.deliver().get<V2RayVpnService>())
        }
    }

    @Test
    fun brokenCoreConfigFailsWithToastAndSwitchOff() {
        val activity = EngineKit.open()
        val switch = EngineKit.switchOf(activity)
        EngineKit.select("broken", "{\"inbounds\": [ not json")
        switch.isChecked = true
        Host.deliver()
        waitFor(what = "32") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.toast_services_failure) }
        assertFalse(switch.isChecked || vpnStatus.isRunning)
        assertTrue(switch.isEnabled)
        assertNull(Host.deliver().get<V2RayVpnService>())
    }

    private fun listeningTile(): QSTileService {
        val tile = Robolectric.buildService(QSTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        return tile
    }

    @Test
    fun tileStartsAndStopsTinyEngine() {
        EngineKit.select("tiny", EngineKit.tiny(freePort()))
        val tile = listeningTile()
        tile.onClick()
        assertNotNull(Host.deliver().get<LocalVpnService>())
        waitFor(what = "11") { tile.qsTile.state == Tile.STATE_ACTIVE }
        waitForPort(10808)

        tile.onClick()
        assertNull(Host.deliver().get<LocalVpnService>())
        waitFor(what = "12") { tile.qsTile.state == Tile.STATE_INACTIVE }
        waitForPort(10808, open = false)
        tile.onStopListening()
    }

    @Test
    fun tileStartsAndStopsVEngine() {
        EngineKit.select("vmess", vmess)
        val tile = listeningTile()
        tile.onClick()
        Host.deliver()
        waitFor(what = "31") { tile.qsTile.state == Tile.STATE_ACTIVE }
        assertTrue(coreSettings(Host.get<V2RayVpnService>()!!).toString().contains("\"address\":\"127.0.0.1\",\"port\":10086"))

        tile.onClick()
        waitFor(what = "41") { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertNull(Host.deliver().get<V2RayVpnService>())
        tile.onStopListening()
    }
}
