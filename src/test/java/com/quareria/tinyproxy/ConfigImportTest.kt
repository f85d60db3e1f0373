/*
 * Drives TinyActivity's import paths under Robolectric: pasting config text, pasting share links,
 * and choosing a file in LFilePickerActivity. After each it checks the .conf written to the tiny
 * folder on external storage, the in-memory TinyConfigManager list, and the TINY_CONFIG setting.
 * ConfigUi wraps the steps that repeat: starting with permissions granted, firing toolbar items,
 * walking view trees, filling the name dialog and laying out the RecyclerView so rows exist. Each
 * test first marks the VPN stopped, because a running VPN makes paste refuse to import.
 */
package com.quareria.tinyproxy

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.leon.lfilepickerlibrary.LFilePickerActivity
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.ui.TinyActivity
import com.quareria.tinyproxy.util.TinyConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Drives TinyActivity's config import and list, shared by ConfigImportTest and ConfigListTest. */
internal object ConfigUi {
    /**
     * A getter, so each test uses its own Robolectric application.
     */
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Pasted configs land here as <name>.conf, which paste's returned File relies on.
     */
    val tinyDir get() = File(Environment.getExternalStorageDirectory(), "tiny")

    /** Starts TinyActivity as the launcher does and waits until its list is loaded. */
    fun start(): ActivityController<TinyActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*TinyActivity.PERMISSIONS)
        val c = Robolectric.buildActivity(TinyActivity::class.java).setup()
        // Loading ends either by hiding the log scroll view because configs are shown, or by
        // putting text such as the welcome text into the log, so either one ends the wait.
        waitFor(what = "config list load") {
            c.get().scrollViewLog!!.visibility == View.GONE || c.get().textViewLog!!.text.isNotEmpty()
        }
        return c
    }

    /**
     * Goes through onOptionsItemSelected with the toolbar's real item, so the id must be in the
     * inflated menu.
     */
    fun menu(a: TinyActivity, id: Int) = a.onOptionsItemSelected(a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))

    /**
     * Lazily yields v, then every descendant depth first, with children in index order.
     */
    fun views(v: View): Sequence<View> =
            sequenceOf(v) + if (v is ViewGroup) (0 until v.childCount).asSequence().flatMap { views(v.getChildAt(it)) } else emptySequence()

    fun setClip(a: TinyActivity, text: String) =
            (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("c", text))

    /** Pastes text, names it in the dialog (default: a number) and presses OK; returns the file it names. */
    fun paste(a: TinyActivity, text: String, name: String): File {
        setClip(a, text)
        menu(a, R.id.menu_item_paste)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails the test unless the dialog holds exactly one EditText.
        val edit = views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
        // Before it is replaced, the proposed name must be digits only.
        assertTrue(edit.text.toString().matches(Regex("\\d+")))
        edit.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        return File(tinyDir, "$name.conf")
    }

    /**
     * Names in list order, taken from the in-memory list rather than from storage.
     */
    fun names() = TinyConfigManager.configs.tiny.map { it.name }

    fun row(a: TinyActivity, i: Int): RecyclerView.ViewHolder {
        val rv = a.findViewById<RecyclerView>(R.id.main_recyclerview)
        // Forcing measure and layout at a fixed 1080x1920 makes the RecyclerView bind holders for
        // the rows that fit. A position outside that area still gives null, and !! then throws.
        rv.requestLayout()
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return rv.findViewHolderForAdapterPosition(i)!!
    }

    /**
     * Reads a stored value through QzoneClass.读取设置; a key never saved reads as "" in
     * textWithoutMarkersAndBadLinkGiveImportErrorAndAddNothing.
     */
    fun setting(key: String): String = QzoneClass.读取设置(app, key)

    /**
     * Text of every TextView in the latest dialog, in tree order.
     */
    fun dialogTexts(): List<String> =
            views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }.toList()
}

@RunWith(RobolectricTestRunner::class)
class ConfigImportTest {
    /**
     * The doubled backslashes keep \r\n as literal characters in the file, so the written text
     * must match byte for byte.
     */
    private val tiny = "http_ip=10.0.0.172;\nhttp_port=80;\nhttp_first=\"[M] [U] [V]\\r\\nHost: [H]\\r\\n\";\n"

    @Before
    fun reset() {
        vpnStatus.isRunning = false
        loopbackOnly()
    }

    @Test
    fun pastedConfigTextIsWrittenListedAndSaved() {
        val a = ConfigUi.start().get()
        val file = ConfigUi.paste(a, tiny, "alpha")
        assertEquals(tiny, file.readText())
        // single() also proves the paste added exactly one entry.
        val bean = TinyConfigManager.configs.tiny.single()
        // The name comes from the dialog, the path is the written file, and plain config text is
        // typed tiny.
        assertEquals(listOf("alpha", Environment.getExternalStorageDirectory().toString() + "/tiny/alpha.conf", AppConfig.EConfigType.tiny),
                listOf(bean.name, bean.path, bean.type))
        assertTrue(ConfigUi.setting("TINY_CONFIG").contains("alpha.conf"))
        assertEquals(View.VISIBLE, a.main_recyclerview!!.visibility)
        assertEquals(1, a.adapter.itemCount)
        // A core JSON config is kept as it is but listed as a V config.
        val json = "{\"inbounds\":[{\"port\":1080}]}"
        assertEquals(json, ConfigUi.paste(a, json, "beta").readText())
        // Index 1 because beta was added after alpha.
        assertEquals(AppConfig.EConfigType.vmess, TinyConfigManager.configs.tiny[1].type)
    }

    @Test
    fun textWithoutMarkersAndBadLinkGiveImportErrorAndAddNothing() {
        val a = ConfigUi.start().get()
        // Plain text, and a vmess link whose payload isn't base64 JSON, are both rejected before
        // the name dialog.
        for (text in listOf("hello world", "vmess://not base64 json!")) {
            // Reset so the assertion sees this round's toast and not the last one.
            ShadowToast.reset()
            ConfigUi.setClip(a, text)
            ConfigUi.menu(a, R.id.menu_item_paste)
            assertEquals(a.getString(R.string.import_config_err), ShadowToast.getTextOfLatestToast())
            assertNull(ShadowDialog.getLatestDialog())
        }
        assertTrue(TinyConfigManager.configs.tiny.isEmpty())
        // Nothing was saved, so the setting is still empty.
        assertEquals("", ConfigUi.setting("TINY_CONFIG"))
    }

    @Test
    fun shareLinksAreRenderedFromTheirTemplates() {
        val a = ConfigUi.start().get()
        // NO_WRAP keeps the payload on one line, as a link must be.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
        val vmess = "vmess://" + b64("{\"v\":\"2\",\"ps\":\"vm\",\"add\":\"vm.example\",\"port\":\"10086\",\"id\":\"b831381d-6324-4d53-ad4f-8cda48b30811\"," +
                "\"aid\":\"4\",\"net\":\"ws\",\"type\":\"none\",\"host\":\"h.example\",\"path\":\"/ray\",\"tls\":\"tls\"}")
        val links = mapOf(
                "linkvm" to (vmess to listOf("v2_configType=1;", "v2_address=vm.example;", "v2_port=10086;",
                        "v2_id=b831381d-6324-4d53-ad4f-8cda48b30811;", "v2_alterId=4;", "v2_network=ws;",
                        "v2_requestHost=h.example;", "v2_path=/ray;", "v2_streamSecurity=tls;", "v2_allowlnsecure=false;")),
                "linkss" to ("ss://" + b64("aes-256-gcm:sspass") + "@ss.example:8388#myss" to
                        listOf("v2_configType=3;", "v2_address=ss.example;", "v2_port=8388;", "v2_pass=sspass;", "v2_method=aes-256-gcm;")),
                "linksocks" to ("socks://" + b64("user:pw") + "@so.example:1080" to
                        listOf("v2_configType=4;", "v2_address=so.example;", "v2_port=1080;", "v2_user=user;", "v2_pass=pw;")),
                "linktrojan" to ("trojan://tpass@tr.example:443" to
                        listOf("v2_configType=6;", "v2_address=tr.example;", "v2_port=443;", "v2_pass=tpass;")))
        // Each link's file must hold its rendered key=value lines. A '{' in the file would mean
        // JSON was written instead of being rendered.
        for ((name, link) in links) {
            val text = ConfigUi.paste(a, link.first, name).readText()
            for (line in link.second) assertTrue("$name: $line in\n$text", text.contains(line))
            assertTrue(text, !text.contains("{"))
        }
        // mapOf keeps insertion order, so the keys give the expected list order.
        assertEquals(links.keys.toList(), ConfigUi.names())
        // Every share link, ss, socks and trojan included, is listed with the vmess type.
        assertTrue(TinyConfigManager.configs.tiny.all { it.type == AppConfig.EConfigType.vmess })
    }

    @Test
    fun fileChosenInPickerIsImported() {
        val a = ConfigUi.start().get()
        // Written before opening the picker so it is in the listing; mkdirs covers a fresh
        // storage.
        val file = File(ConfigUi.tinyDir.apply { mkdirs() }, "gamma.v2.conf")
        file.writeText("v2_address=g.example;\nv2_port=443;\n")
        ConfigUi.menu(a, R.id.menu_item_import)
        // The same intent builds the picker and routes its result back to TinyActivity.
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(LFilePickerActivity::class.java.name, started.intent.component!!.className)
        val picker = Robolectric.buildActivity(LFilePickerActivity::class.java, started.intent).setup().get()
        val list = ConfigUi.views(picker.window.decorView).filterIsInstance<ListView>().single()
        // Clicks the row whose adapter item is the file name; first() throws if it isn't listed.
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "gamma.v2.conf" }, 0)
        assertTrue(picker.isFinishing)
        // Robolectric does not pass results between activities by itself, so the picker's result
        // code and intent are handed back by hand.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        waitFor { true }
        val bean = TinyConfigManager.configs.tiny.single()
        // The expected name drops both ".v2" and ".conf", and the ".v2" file is listed as vmess.
        assertEquals(listOf("gamma", file.absolutePath, AppConfig.EConfigType.vmess), listOf(bean.name, bean.path, bean.type))
        assertTrue(ConfigUi.setting("TINY_CONFIG").contains("gamma.v2.conf"))
        assertEquals(View.VISIBLE, a.main_recyclerview!!.visibility)
    }
}
