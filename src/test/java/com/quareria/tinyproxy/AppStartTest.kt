/*
 * Checks what an app start leaves behind under Robolectric. The tinyCore folder is copied into the
 * data directory with s2http executable and AdGuardHome.yaml present. TinyActivity shows its
 * toolbar, drawer, switch, the welcome text and a hidden list. A LocalProxyService exists and port
 * 18080 opens. The second test shows that a tinyCore copy which fails leaves PREF_LAST_VERSION
 * unchanged, so the next AngApplication.onCreate copies again.
 */
package com.quareria.tinyproxy

import android.Manifest
import android.preference.PreferenceManager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.quareria.tinyproxy.httpproxy.LocalProxyService
import com.quareria.tinyproxy.ui.TinyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so each test reads the application Robolectric made for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = Host.destroyAll()

    @Test
    fun appStartsWithTinyCoreToolbarDrawerSwitchAndLocalProxyPrograms() {
        val core = File(app.applicationInfo.dataDir, "tinyCore")
        // The files are checked only after s2http turns executable, which is taken as the sign
        // that copying and chmod are done.
        waitFor(what = "chmod of tinyCore") { File(core, "s2http").canExecute() }
        assertTrue(File(core, "AdGuardHome.yaml").exists())

        loopbackOnly()
        // Granting TinyActivity.PERMISSIONS first keeps the activity from sending the user to
        // PermissionsActivity, as it does in ConfigListTest.
        shadowOf(app).grantPermissions(*TinyActivity.PERMISSIONS)
        val activity = Robolectric.buildActivity(TinyActivity::class.java).setup().get()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        assertEquals("TinyProxy", toolbar.title)
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        assertTrue(toolbar.menu.findItem(R.id.menu_item_switch).actionView is SwitchCompat)
        waitFor(what = "welcome text") {
            activity.findViewById<TextView>(R.id.textViewLog).text.toString() == activity.getString(R.string.welcome_info)
        }
        // With no config saved, the log shows the welcome text and the list stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.main_recyclerview).visibility)

        assertNotNull(Host.deliver().get<LocalProxyService>())
        waitForPort(18080)
    }

    @Test
    fun tinyCoreCopyThatFailsIsDoneAgainAtTheNextStart() {
        val s2http = File(app.applicationInfo.dataDir, "tinyCore/s2http")
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        s2http.delete()
        // A directory where the s2http file belongs makes the copy fail.
        s2http.mkdir()
        // A stored version of 0 makes onCreate copy tinyCore again.
        prefs.edit().putInt(AngApplication.PREF_LAST_VERSION, 0).commit()
        (app as AngApplication).onCreate()
        // After the failed copy the stored version must still be 0, so the next start retries.
        assertEquals(0, prefs.getInt(AngApplication.PREF_LAST_VERSION, 0))

        // With the blocking directory gone, the next onCreate copies s2http as a file and stores
        // 90.
        s2http.delete()
        (app as AngApplication).onCreate()
        assertEquals(90, prefs.getInt(AngApplication.PREF_LAST_VERSION, 0))
        assertTrue(s2http.isFile)
    }
}
