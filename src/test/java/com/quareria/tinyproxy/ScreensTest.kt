/*
 * Robolectric tests that tap the app's settings screens through their real views and check what
 * each tap stores. Stored values are read back through QzoneClass.读取设置, the default DPreference or
 * AngConfigManager. Helpers find views by type, lay a RecyclerView out so each row has a view, and
 * press a dialog's positive button, then idle the looper. setUp applies loopbackOnly and tearDown
 * destroys Host's services, and the subscription test serves its list from a loopback Upstream.
 */
package com.quareria.tinyproxy

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.extension.getDefaultDPreference
import com.quareria.tinyproxy.ui.ApActivity
import com.quareria.tinyproxy.ui.GostActivity
import com.quareria.tinyproxy.ui.PerAppProxyActivity
import com.quareria.tinyproxy.ui.SttingsActivity
import com.quareria.tinyproxy.ui.SubSettingActivity
import com.quareria.tinyproxy.ui.TinyActivity
import com.quareria.tinyproxy.util.AngConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    @Before
    fun setUp() = loopbackOnly()

    /**
     * Destroys the services Host.deliver created and clears queued starts, so none of them reach
     * the next test.
     */
    @After
    fun tearDown() {
        Host.destroyAll()
    }

    /**
     * Runs the tasks queued on the main looper, so whatever a click posts has happened before the
     * next check.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun setting(key: String) = QzoneClass.读取设置(app, key)
    /**
     * setup() takes the activity through create, start and resume, so its views exist when it
     * returns.
     */
    private inline fun <reified A : Activity> open(): A = Robolectric.buildActivity(A::class.java).setup().get()

    /**
     * Searches depth first in child order, and a match's own children are not searched.
     */
    private fun <V : View> views(v: View, c: Class<V>): List<V> = when {
        c.isInstance(v) -> listOf(c.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it), c) }
        else -> emptyList()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok(d: AlertDialog) { d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * A fixed 1080 by 4000 pixel layout makes the list bind its rows. A row that does not fit has
     * no view holder, and the !! then throws.
     */
    private fun rows(rv: RecyclerView): List<View> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    @Test
    fun subscriptionsAddedOnTheirScreenAreFetchedEnabledOnlyWithCountOrFailureToast() {
        // subA's body lists these two links, which give the expected count of 2 and the remarks
        // vm1 and ss1.
        val vmess = "vmess://" + b64("""{"v":"2","ps":"vm1","add":"127.0.0.1","port":"10086","id":"b831381d-6324-4d53-ad4f-8cda48b30811","aid":"0","net":"tcp"}""")
        val ss = "ss://" + b64("aes-128-gcm:pw") + "@127.0.0.1:8388#ss1"
        // Only GET /a gets the list; any other path gets an empty body.
        Upstream { if (it.startsWith("GET /a ")) b64("$vmess\n$ss") else "" }.use { server ->
            val subs = open<SubSettingActivity>()
            for ((remarks, url) in listOf("subA" to "http://127.0.0.1:${server.port}/a",
                    "subB" to "http://127.0.0.1:${server.port}/b", "subC" to "http://127.0.0.1:${freePort()}/c")) {
                subs.findViewById<View>(R.id.sub_add).performClick()
                val d = dialog()
                // fields[0] is the remarks field and fields[1] the URL, by their order in the
                // dialog's layout.
                val fields = views(d.window!!.decorView, EditText::class.java)
                fields[0].setText(remarks)
                fields[1].setText(url)
                ok(d)
            }
            // Row 1 is subB, and this click turns it off, giving the enable list true, false,
            // true.
            rows(subs.findViewById(R.id.sub_recyclerview))[1].findViewById<CheckBox>(R.id.sub_enable).performClick()
            AngConfigManager.inject(app as AngApplication) // reload what was saved
            assertEquals(listOf("subA", "subB", "subC"), AngConfigManager.configs.subItem.map { it.remarks })
            assertEquals(listOf(true, false, true), AngConfigManager.configs.subItem.map { it.enable })

            shadowOf(app).grantPermissions(*TinyActivity.PERMISSIONS)
            val main = open<TinyActivity>()
            main.onOptionsItemSelected(main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_sub_update))
            // waitFor keeps idling and polling, since each toast appears only after its fetch
            // ends.
            waitFor(what = "both toasts") {
                ShadowToast.showedToast("\"subA\" 更新成功:2") &&
                        ShadowToast.showedToast("\"subC\" " + app.getString(R.string.toast_failure))
            }
            assertEquals(setOf("vm1", "ss1"), AngConfigManager.configs.vmess.filter { it.subid == "subA" }.map { it.remarks }.toSet())
            // Disabled subB and failed subC add no entries.
            assertEquals(2, AngConfigManager.configs.vmess.size)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.main_recyclerview).visibility)
            // Only /a was requested, so subB was never fetched.
            assertEquals(listOf("/a"), server.requests.map { it.split(' ')[1] })
        }
    }

    @Test
    fun settingsRowTapStoresOneThenEmptyAndReopenedScreenShowsIt() {
        fun row(a: SttingsActivity, i: Int): View {
            val rv = a.findViewById<RecyclerView>(R.id.sttings_RecyclerView)
            waitFor(what = "settings list") { rv.adapter!!.itemCount == 7 }
            return rows(rv)[i]
        }
        val a = open<SttingsActivity>()
        // Row 0 toggles NetWork: the first click stores "1" and the second stores "".
        row(a, 0).performClick()
        assertEquals("1", setting("NetWork"))
        row(a, 0).performClick()
        assertEquals("", setting("NetWork"))
        row(a, 6).performClick()
        assertEquals("1", setting("conf_model"))
        // A fresh screen reads the stored values, so the switches show what persisted.
        val again = open<SttingsActivity>()
        assertTrue(row(again, 6).findViewById<SwitchCompat>(R.id.sttings_switch).isChecked)
        assertFalse(row(again, 0).findViewById<SwitchCompat>(R.id.sttings_switch).isChecked)
    }

    @Test
    fun perAppTickStoresPackageAndUntickRemovesIt() {
        val pkg = "com.example.fakeapp"
        // Puts a known package in the shadow package manager for the per-app list to show.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        fun row(): View {
            val rv = open<PerAppProxyActivity>().findViewById<RecyclerView>(R.id.per_app_recyclerview)
            waitFor(what = "app list") { rv.adapter!!.itemCount > 1 }
            // single throws if no row, or more than one row, shows the package.
            return rows(rv).single { it.findViewById<TextView>(R.id.app_package).text == pkg }
        }
        val stored = { app.getDefaultDPreference().getPrefStringSet("pref_per_app_name_proxy_set", null) ?: emptySet() }
        row().performClick()
        assertTrue(pkg in stored())
        // Opens a new screen, so the tick is read back from the stored set.
        val again = row()
        assertTrue(again.findViewById<CheckBox>(R.id.app_check).isChecked)
        again.performClick()
        assertFalse(pkg in stored())
    }

    @Test
    fun gostSwitchStoresModeUdpAndServerDialogStoresTypedHost() {
        val a = open<GostActivity>()
        val menu = a.findViewById<Toolbar>(R.id.toolbar).menu
        // Each click flips mode_udp_s between "1" and "".
        val switch = menu.findItem(R.id.menu_item_switchu).actionView as SwitchCompat
        switch.performClick()
        assertEquals("1", setting("mode_udp_s"))
        switch.performClick()
        assertEquals("", setting("mode_udp_s"))

        a.onOptionsItemSelected(menu.findItem(R.id.menu_item_gostudp))
        val d = dialog()
        views(d.window!!.decorView, EditText::class.java).single().setText("socks5://u:p@127.0.0.1:1088")
        ok(d)
        assertEquals("socks5://u:p@127.0.0.1:1088", setting("GostHostCfg"))
    }

    @Test
    fun hotspotButtonAsksToTurnItOnWhenOffAndShowsProxyAddressWhenOn() {
        val a = open<ApActivity>()
        val button = a.findViewById<View>(R.id.btn_tether_nhotspot)
        // With the hotspot off, a press shows a toast and starts
        // com.android.settings.TetherSettings.
        button.performClick()
        assertTrue(ShadowToast.showedToast("请手动打开“便携式热点”！"))
        assertEquals("com.android.settings.TetherSettings", shadowOf(a).nextStartedActivity.component!!.className)

        // WifiManager.isWifiApEnabled() is getWifiApState() == 13, read from the IWifiManager service.
        val service = Class.forName("android.net.wifi.IWifiManager")
        // Swaps the WifiManager's service for a dynamic proxy that answers only
        // getWifiApEnabledState; any other call on it returns null.
        ReflectionHelpers.setField(app.getSystemService(Context.WIFI_SERVICE) as WifiManager, "mService",
                java.lang.reflect.Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, m, _ ->
                    if (m.name == "getWifiApEnabledState") 13 else null
                })
        button.performClick()
        // The expected host is the helper's address, or the fixed fallback when that is null or
        // empty.
        val address = QzoneClass.getWifiApIpAddress().takeUnless { it.isNullOrEmpty() } ?: "192.168.43.1"
        val message = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message doubles as the failure text, and both the 18080 address and the 10808
        // address must appear in it.
        assertTrue(message, message.contains("$address:18080") && message.contains("$address:10808"))
    }
}
