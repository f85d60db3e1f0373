/*
 * Covers what TinyActivity does with configs once they are listed, using ConfigUi from
 * ConfigImportTest. Tapping a row selects the file that GetConfig then reads.
 * SimpleItemTouchHelperCallback reorders and swipes, and delete-all empties the list.
 * EditorActivity edits with its symbol keys. Order and selection must come back unchanged after
 * the activity is destroyed and started again. The last two tests cover the about dialog, the back
 * key, drawer items, paste refusal while vpnStatus.isRunning is true, and TinyActivity finishing
 * when permissions are refused.
 */
package com.quareria.tinyproxy

import android.content.Intent
import android.content.pm.PackageManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quareria.tinyproxy.core.GetConfig
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.helper.SimpleItemTouchHelperCallback
import com.quareria.tinyproxy.ui.EditorActivity
import com.quareria.tinyproxy.ui.PermissionsActivity
import com.quareria.tinyproxy.ui.SttingsActivity
import com.quareria.tinyproxy.ui.TinyActivity
import com.quareria.tinyproxy.ui.view.component.CodeEditText
import com.quareria.tinyproxy.util.TinyConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigListTest {
    /**
     * The configs differ only by ip, so each test can tell which file was read back.
     */
    private fun conf(ip: String) = "http_ip=$ip;\nhttp_port=80;\nhttp_first=\"[M] [U] [V]\\r\\n\";\n"

    @Before
    fun reset() {
        vpnStatus.isRunning = false
        loopbackOnly()
    }

    @After
    fun tearDown() {
        // vpnStatus is global, so a test that sets it must not leave it set for the next one.
        vpnStatus.isRunning = false
    }

    @Test
    fun tappedRowIsTheConfigGetConfigReads() {
        val a = ConfigUi.start().get()
        ConfigUi.paste(a, conf("10.0.0.1"), "alpha")
        val beta = ConfigUi.paste(a, conf("10.0.0.2"), "beta")
        // Row 1 is beta, since rows follow paste order.
        ConfigUi.row(a, 1).itemView.performClick()
        assertEquals(beta.path, ConfigUi.setting("FilePath"))
        assertEquals("1", ConfigUi.setting("INDEX_CONFIG"))
        // The exact text of beta's file comes back, so the FilePath that the tap stored is what
        // GetConfig reads.
        assertEquals(conf("10.0.0.2"), GetConfig.getTiny())
        assertEquals(View.VISIBLE, ConfigUi.row(a, 1).itemView.findViewById<View>(R.id.tv_selected).visibility)
    }

    @Test
    fun dragSwipeAndDeleteAllAreKeptAcrossRestart() {
        val first = ConfigUi.start()
        val a = first.get()
        for ((i, name) in listOf("alpha", "beta", "gamma").withIndex()) ConfigUi.paste(a, conf("10.0.0.$i"), name)
        // Selecting gamma before the move checks that the selection follows its row.
        ConfigUi.row(a, 2).itemView.performClick()
        // The callback is driven directly instead of by simulated touches, and it changes
        // a.adapter's list.
        val callback = SimpleItemTouchHelperCallback(a.adapter)
        // Dragging gamma to the top keeps it selected; swiping alpha away leaves [gamma, beta].
        callback.onMove(a.main_recyclerview!!, ConfigUi.row(a, 2), ConfigUi.row(a, 0))
        assertEquals(listOf("gamma", "alpha", "beta"), ConfigUi.names())
        callback.onSwiped(ConfigUi.row(a, 1), ItemTouchHelper.END)
        assertEquals(listOf("gamma", "beta"), ConfigUi.names())
        // gamma moved from 2 to 0, so the index became 0. Alpha's removal at row 1 comes after it,
        // so the index stays "0".
        assertEquals("0", ConfigUi.setting("INDEX_CONFIG"))

        // The first activity's lifecycle ends fully before the second start, as when a user leaves
        // and reopens the app.
        first.pause().stop().destroy()
        val second = ConfigUi.start()
        val b = second.get()
        assertEquals(listOf("gamma", "beta"), ConfigUi.names())
        assertEquals(0, TinyConfigManager.configs.index)
        assertEquals(View.VISIBLE, b.main_recyclerview!!.visibility)
        assertEquals(2, b.adapter.itemCount)

        ConfigUi.menu(b, R.id.menu_item_del_allconfig)
        assertTrue(TinyConfigManager.configs.tiny.isEmpty())
        // Delete-all returns the screen to the empty state: welcome text with the list hidden.
        assertEquals(b.getString(R.string.welcome_info), b.textViewLog!!.text.toString())
        assertEquals(View.GONE, b.main_recyclerview!!.visibility)
        second.pause().stop().destroy()
        ConfigUi.start()
        // A third start must not bring the deleted configs back.
        assertTrue(TinyConfigManager.configs.tiny.isEmpty())
    }

    @Test
    fun editActionOpensEditorWhichInsertsSymbolsAndSaves() {
        val a = ConfigUi.start().get()
        val file = ConfigUi.paste(a, conf("10.0.0.1"), "alpha")
        ConfigUi.row(a, 0).itemView.findViewById<View>(R.id.tv_edit).performClick()
        assertEquals(file.path, ConfigUi.setting("EditFilePath"))
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, intent.component!!.className)

        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()
        val text = editor.findViewById<CodeEditText>(R.id.fileContent)
        // The editor fills its text after it starts, so the test waits until the text matches the
        // file.
        waitFor(what = "file text") { text.text.toString() == conf("10.0.0.1") }
        // With the caret at the end, the symbol key appends instead of inserting mid-text.
        text.setSelection(text.text.length)
        val keys = editor.findViewById<LinearLayout>(R.id.symbolLayout)
        // Finds the key by its label; first() throws if there is no [H] key.
        val key = (0 until keys.childCount).map { keys.getChildAt(it) as TextView }.first { it.text.toString() == "[H]" }
        key.performClick()
        assertEquals(conf("10.0.0.1") + "[H]", text.text.toString())
        // mTextView saves: the file gets the edited text and the editor finishes.
        editor.findViewById<View>(R.id.mTextView).performClick()
        waitFor(what = "editor finish") { editor.isFinishing }
        assertEquals(conf("10.0.0.1") + "[H]", file.readText())
    }

    @Test
    fun aboutBackKeyDrawerAndRunningVpnGuard() {
        val a = ConfigUi.start().get()
        ConfigUi.menu(a, R.id.menu_item_about)
        val version = a.packageManager.getPackageInfo(a.packageName, 0).versionName
        assertTrue(ConfigUi.dialogTexts().contains(a.getString(R.string.app_name) + " " + version))

        // Back returns true and sends the user home instead of finishing, so the activity stays
        // alive.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(shadowOf(a).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertFalse(a.isFinishing)

        // performIdentifierAction runs the drawer item's handler as a tap would.
        a.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.menu_item_settings, 0)
        assertEquals(SttingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        vpnStatus.isRunning = true
        // Kept to show that the refused paste below opens no new dialog.
        val about = ShadowDialog.getLatestDialog()
        ConfigUi.setClip(a, conf("10.0.0.1"))
        ConfigUi.menu(a, R.id.menu_item_paste)
        assertEquals(a.getString(R.string.close_vpn_help), ShadowToast.getTextOfLatestToast())
        assertSame(about, ShadowDialog.getLatestDialog())
        assertTrue(TinyConfigManager.configs.tiny.isEmpty())
    }

    @Test
    fun refusedPermissionsCloseTheAppAndDrawerLinksOpenTheBrowser() {
        // Built without granting permissions, so the activity asks for them through
        // PermissionsActivity for a result.
        val a = Robolectric.buildActivity(TinyActivity::class.java).setup().get()
        val ask = shadowOf(a).nextStartedActivityForResult
        assertEquals(PermissionsActivity::class.java.name, ask.intent.component!!.className)
        val permissions = Robolectric.buildActivity(PermissionsActivity::class.java, ask.intent).setup().get()
        val request = shadowOf(permissions).lastRequestedPermission
        // Every requested permission is answered as denied.
        permissions.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(PermissionsActivity.PERMISSIONS_DENIED, shadowOf(permissions).resultCode)

        // The drawer link is checked before the result arrives, while the activity is still open.
        a.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.menu_item_telegram, 0)
        val link = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("http://docs.example/tp/Telegram.html", link.dataString)

        // Handing PERMISSIONS_DENIED back to TinyActivity makes it finish.
        shadowOf(a).receiveResult(ask.intent, shadowOf(permissions).resultCode, null)
        assertTrue(a.isFinishing)
    }
}
