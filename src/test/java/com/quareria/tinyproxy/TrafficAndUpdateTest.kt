/*
 * Tests the update check and the traffic feature against one loopback Upstream, up, which setUp
 * makes the HTTP proxy for every http or https fetch not aimed at 127.0.0.1. up answers
 * version.txt requests with update and everything else with page, after emptyPages empty replies.
 * The traffic tests turn the engine switch on and run Host.deliver, then read the overlay views of
 * the TrafficService that Host holds.
 */
package com.quareria.tinyproxy

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.httpproxy.TrafficService
import com.quareria.tinyproxy.ui.TinyActivity
import com.quareria.tinyproxy.ui.TrafficActivity
import com.quareria.tinyproxy.ui.view.AppVerDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.TestScheduler
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit


@RunWith(RobolectricTestRunner::class)
class TrafficAndUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read when the test instance is built, before setUp replaces it, and put back in tearDown.
     */
    private val selector = ProxySelector.getDefault()
    private var update = "no"
    /**
     * Each request that is not for version.txt decrements it, and the reply is empty while it was
     * above zero. Starting from 4, four empty replies come, then page, leaving -1.
     */
    private var emptyPages = 0
    private val page = "<span class='TotleData'>共 10.00GB</span><span class='lastData'>剩余 7.50GB</span>"
    private val up = Upstream { if (it.contains("version.txt")) update else if (emptyPages-- > 0) "" else page }

    // URLs the app fetches without a proxy of its own go to the loopback upstream; loopback URLs go direct.
    @Before
    fun setUp() {
        Tls.trustAllClients()
        EngineKit.consent()
        ProxySelector.setDefault(object : ProxySelector() {
            // Non-http schemes and loopback go direct. For https hosts, up receives a CONNECT and
            // serves the tunnel itself.
            override fun select(uri: URI) = listOf(if (uri.host == "127.0.0.1" || uri.scheme !in listOf("http", "https")) Proxy.NO_PROXY
                    else Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", up.port)))

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
    }

    @After
    fun tearDown() {
        // Removes the TestScheduler hook so later tests get the real computation scheduler.
        RxJavaHooks.reset()
        EngineKit.reset()
        ProxySelector.setDefault(selector)
        up.close()
    }

    @Test
    fun updateCheckShowsVersionAndDownloadOpensInstaller() {
        // A second Upstream serves the apk. update names its version, notes and URL, and the test
        // expects the # in the notes to be shown as a line break.
        Upstream { "PK fake apk" }.use { apk ->
            update = "9.9.9々☆new features#line2々☆http://127.0.0.1:${apk.port}/app.apk"
            EngineKit.open()
            waitFor(what = "update dialog") { ShadowDialog.getLatestDialog() is AppVerDialog }
            val dialog = ShadowDialog.getLatestDialog()
            val text = dialog.findViewById<TextView>(R.id.upappstr).text.toString()
            assertTrue(text, text.contains("9.9.9") && text.contains("new features\nline2"))

            dialog.findViewById<Button>(R.id.upappaddButton).performClick()
            var install: Intent? = null
            waitFor(30000, "installer") {
                // Pops started activities until it finds an ACTION_VIEW one, dropping the others.
                install = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
                install != null
            }
            assertEquals("application/vnd.android.package-archive", install!!.type)
            // The installer gets a content URI from the app's file provider rather than a file
            // path.
            assertEquals("content", install!!.data!!.scheme)
            assertEquals("com.quareria.tinyproxy.fileprovider", install!!.data!!.authority)
        }
    }

    private fun trafficDialog(activity: android.app.Activity): AlertDialog {
        activity.onOptionsItemSelected(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_Traffic))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun downloadFromTrafficPageOpensAnyBrowserWithoutTheStockOne() {
        // With checkActivities on, starting an intent that nothing resolves throws, so the browser
        // entry added next is needed.
        shadowOf(app).checkActivities(true)
        val link = "http://dl.test/app.apk"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" } })
        val page = Robolectric.buildActivity(TrafficActivity::class.java).setup().get()
        // Calls the WebView's download listener the way a download would.
        shadowOf(page.findViewById<WebView>(R.id.lwebview)).downloadListener.onDownloadStart(link, "", "", "application/octet-stream", 1)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(link, view.dataString)
        // No component, so the intent names no package, stock browser or other.
        assertNull(view.component)
    }

    private fun startTrafficThroughTinyEngine(activity: TinyActivity): TrafficService {
        EngineKit.select("traffic", EngineKit.tiny(up.port))
        val switch = EngineKit.switchOf(activity)
        switch.isChecked = true
        Host.deliver()
        waitForPort(18080)
        waitFor(what = "11") { vpnStatus.isRunning && switch.isEnabled }
        // A second delivery hands over TrafficService, which is started once the engine is up.
        return Host.deliver().get<TrafficService>()!!
    }

    @Test
    fun cookieDialogAndTrafficOverlayThroughTinyEngine() {
        val activity = EngineKit.open()
        // Opens the traffic dialog, whose cookie field is the first child of its custom view.
        var dialog = trafficDialog(activity)
        (dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("ecs_token=abc; ecs_acc=def;")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("ecs_token=abc; ecs_acc=def;", QzoneClass.读取设置(app, "cookies"))
        dialog = trafficDialog(activity)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains started activities, looking for the TrafficActivity opened by the neutral button.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == TrafficActivity::class.java.name })

        // With the cookie set, the Tiny engine's 11 starts TrafficService, which reads the carrier
        // page through s2http (18080) and the engine (10808) from the upstream the config names.
        val traffic = startTrafficThroughTinyEngine(activity)
        // Both texts use the app's own format strings, filled with the totals from page.
        waitFor(30000, "traffic overlay") { traffic.zView?.text.toString() == activity.getString(R.string.z_bytecount, "10.00GB") }
        assertEquals(activity.getString(R.string.s_bytecount, "7.50GB"), traffic.sView!!.text.toString())
        assertTrue(up.requests.any { it.startsWith("GET ") && it.contains("Cookie: ecs_token=abc; ecs_acc=def;") })
    }

    @Test
    fun emptyFirstFetchLeavesTheBaselineToTheNextTick() {
        val ticks = TestScheduler()
        // Timed work on the computation scheduler now runs only when ticks is advanced.
        RxJavaHooks.setOnComputationScheduler { ticks }
        emptyPages = 4
        QzoneClass.保存设置(app, "cookies", "ecs_token=abc; ecs_acc=def;")
        val activity = EngineKit.open()
        val traffic = startTrafficThroughTinyEngine(activity)
        // Waits until the first fetch and its retries have used up the empty replies.
        waitFor(30000, "first fetch and its retries") { emptyPages <= 0 }
        // Moving virtual time forward three minutes runs the timed work due by then, and its fetch
        // gets page.
        ticks.advanceTimeBy(3, TimeUnit.MINUTES)
        waitFor(30000, "tick") { traffic.sView!!.text.toString() == activity.getString(R.string.s_bytecount, "7.50GB") }
    }
}
