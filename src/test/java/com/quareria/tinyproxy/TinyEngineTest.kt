/*
 * Runs the Tiny engine end to end. Each test writes an engine config naming two loopback
 * Upstreams, stores settings, opens TinyActivity, and turns the toolbar switch on with
 * Host.deliver. Traffic then goes to the engine on 10808, as raw HTTP or as SOCKS5 CONNECT, and to
 * 18080 as an HTTP proxy, and the requests each Upstream recorded show how they were rewritten and
 * routed. Results the engine writes to the log are awaited with long timeouts.
 */
package com.quareria.tinyproxy

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Environment
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.core.vpnStatus
import com.quareria.tinyproxy.ui.TinyActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TinyEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test gets its own pair of upstreams on fresh
     * ports.
     */
    private val http = Upstream { "from-http-upstream" }
    private val https = Upstream { "from-https-upstream" }
    private lateinit var activity: TinyActivity
    private lateinit var switch: SwitchCompat

    @Before
    fun setUp() {
        Tls.trustAllClients()
        loopbackOnly()
        // The doubled backslashes write the two characters \r and \n into the file, not a line
        // break.
        writeConf("[M] [H] [V]\\r\\nHost: [H]\\r\\n")
        shadowOf(app).grantPermissions(*TinyActivity.PERMISSIONS)
        // A null prepare result makes VpnService.prepare report that consent was already given.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun writeConf(httpsFirst: String) {
        val conf = File(Environment.getExternalStorageDirectory(), "tiny/engine.conf")
        conf.parentFile!!.mkdirs()
        // http_* names the upstream for plain requests, with http_first as the new request head
        // and http_del as the header to drop. https_* names the CONNECT upstream and its head.
        conf.writeText("http_ip=127.0.0.1;\nhttp_port=${http.port};\nhttp_del=\"X-Del\";\n" +
                "http_first=\"[M] [U] [V]\\r\\nX-Online-Host: [H]\\r\\n\";\n" +
                "https_ip=127.0.0.1;\nhttps_port=${https.port};\nhttps_first=\"$httpsFirst\";\n")
        QzoneClass.保存设置(app, "FilePath", conf.path)
    }

    @After
    fun tearDown() {
        // Stops a running engine before the upstreams it relays to are closed.
        if (vpnStatus.isRunning) switchTo(false)
        Host.destroyAll()
        http.close()
        https.close()
    }

    private fun open(): ActivityController<TinyActivity> {
        val controller = Robolectric.buildActivity(TinyActivity::class.java).setup()
        activity = controller.get()
        switch = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_item_switch).actionView as SwitchCompat
        return controller
    }

    private fun switchTo(on: Boolean) {
        switch.isChecked = on
        Host.deliver()
        // Waits until the engine state, the switch and its enabled flag all match.
        waitFor(what = "engine on=$on") { vpnStatus.isRunning == on && switch.isChecked == on && switch.isEnabled }
    }

    private fun log() = activity.findViewById<TextView>(R.id.textViewLog).text.toString()

    /** Opens a SOCKS5 CONNECT to host:port through the engine on 10808. */
    private fun socks(host: String, port: Int): Socket {
        val s = Socket("127.0.0.1", 10808)
        s.soTimeout = 10000
        // SOCKS5 greeting: version 5, one method, no authentication. The two-byte choice is read
        // but not checked.
        s.getOutputStream().write(byteArrayOf(5, 1, 0))
        s.getInputStream().readNBytes(2)
        // CONNECT by domain name sends one length byte, the name, then the port big-endian; for
        // example, 443 becomes bytes 1 and 187.
        s.getOutputStream().write(byteArrayOf(5, 1, 0, 3, host.length.toByte()) + host.toByteArray() +
                byteArrayOf((port shr 8).toByte(), port.toByte()))
        // Reads a reply sized for an IPv4 bound address and requires status byte 0, which means
        // success.
        assertEquals(0, s.getInputStream().readNBytes(10)[1].toInt())
        return s
    }

    private fun exchange(socket: Socket, request: String): String = socket.use {
        it.getOutputStream().write(request.toByteArray())
        // Reads to end of stream, which comes when the upstream closes after its one response.
        String(it.getInputStream().readBytes())
    }

    @Test
    fun switchOnRewritesAndRelaysEachWayThenSwitchOffStops() {
        QzoneClass.保存设置(app, "NetWork", "1")
        QzoneClass.保存设置(app, "mode_udp_s", "1")
        QzoneClass.保存设置(app, "GostHostCfg", "socks5://127.0.0.1:10808")
        open()
        // Delivers the service starts that opening queued, and the s2http listener on 18080 is
        // awaited before the switch is used.
        Host.deliver()
        waitForPort(18080)
        switchTo(true)
        waitForPort(10808)

        // A raw HTTP request: the request line comes from http_first and http_del's header is gone.
        assertTrue(exchange(Socket("127.0.0.1", 10808), "GET http://site.test/raw HTTP/1.1\r\nHost: site.test\r\nX-Del: 1\r\n\r\n")
                .endsWith("from-http-upstream"))
        val raw = http.requests.last { it.contains("/raw ") }
        assertTrue(raw, raw.startsWith("GET /raw HTTP/1.1\r\nX-Online-Host: site.test\r\n"))
        assertFalse(raw.contains("X-Del"))

        // The same through SOCKS5, and a POST, whose body ParamsHelper passes on unchanged.
        assertTrue(exchange(socks("site.test", 80), "GET /socks HTTP/1.1\r\nHost: site.test\r\n\r\n").endsWith("from-http-upstream"))
        assertTrue(http.requests.any { it.startsWith("GET /socks HTTP/1.1\r\nX-Online-Host: site.test\r\n") })
        exchange(socks("site.test", 80), "POST /form HTTP/1.1\r\nHost: site.test\r\nX-Del: 2\r\nContent-Length: 7\r\n\r\na=1&b=2")
        val post = http.requests.last { it.contains("/form ") }
        assertTrue(post, post.startsWith("POST /form HTTP/1.1\r\nX-Online-Host: site.test\r\n") && post.endsWith("\r\n\r\na=1&b=2"))
        assertFalse(post.contains("X-Del"))
        // A POST whose head comes in two reads is still relayed whole.
        socks("site.test", 80).use {
            it.getOutputStream().write("POST /split HTTP/1.1\r\nHost: site.test\r\n".toByteArray())
            // The pause puts the two halves of the head apart in time.
            Thread.sleep(300)
            it.getOutputStream().write("Content-Length: 3\r\n\r\nx=1".toByteArray())
            assertTrue(String(it.getInputStream().readBytes()).endsWith("from-http-upstream"))
        }
        assertTrue(http.requests.any { it.startsWith("POST /split HTTP/1.1\r\n") && it.endsWith("\r\n\r\nx=1") })

        // Bytes that are no HTTP request go to the HTTPS upstream behind https_first's CONNECT.
        assertTrue(exchange(socks("secure.test", 443), "OPTIONS * HTTP/1.1\r\n\r\n").endsWith("from-https-upstream"))
        // With [H] as secure.test:443, https_first gives this head, and a single empty line ends
        // it.
        assertTrue(https.requests.contains("CONNECT secure.test:443 HTTP/1.1\r\nHost: secure.test:443\r\n\r\n"))
        assertTrue(https.requests.any { it.startsWith("OPTIONS * HTTP/1.1") })

        // s2http on 18080 takes the same way.
        val conn = URL("http://site.test/s2http").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 18080))) as HttpURLConnection
        assertEquals("from-http-upstream", conn.inputStream.bufferedReader().readText())
        assertTrue(http.requests.any { it.contains("/s2http HTTP/1.1\r\nX-Online-Host: site.test\r\n") })

        // The network check, then the UDP forwarder's check through 1996 into the engine.
        waitFor(30000, "network check") { log().contains("HTTP 测试可用√") && log().contains("HTTPS 测试可用√") }
        waitFor(30000, "gost check") { log().contains("Gost 服务器可用√") }

        switchTo(false)
        waitForPort(10808, open = false)
    }

    @Test
    fun confModelSendsOtherPortsThroughConnectAndChecksCnsServer() {
        // https_first without a closing CRLF still ends its head with exactly one empty line.
        writeConf("[M] [H] [V]\\r\\nHost: [H]")
        QzoneClass.保存设置(app, "conf_model", "1")
        QzoneClass.保存设置(app, "NetWork", "1")
        QzoneClass.保存设置(app, "mode_udp_s", "1")
        // The cns server named here is the HTTPS upstream itself.
        QzoneClass.保存设置(app, "GostHostCfg", "cns://127.0.0.1:${https.port}")
        open()
        Host.deliver()
        switchTo(true)
        waitForPort(10808)

        // With conf_model set, port 8080 goes as a CONNECT to the HTTPS upstream, while port 80
        // below still goes to the HTTP upstream.
        assertTrue(exchange(socks("site.test", 8080), "GET /alt HTTP/1.1\r\nHost: site.test:8080\r\n\r\n").endsWith("from-https-upstream"))
        assertTrue(https.requests.any { it.startsWith("CONNECT site.test:8080 HTTP/1.1") })
        assertTrue(https.requests.any { it.startsWith("GET /alt HTTP/1.1\r\n") })
        assertTrue(exchange(socks("site.test", 80), "GET /plain HTTP/1.1\r\nHost: site.test\r\n\r\n").endsWith("from-http-upstream"))
        assertTrue(http.requests.any { it.startsWith("GET /plain HTTP/1.1\r\n") })

        waitFor(30000, "cns check") { log().contains("CNS 服务器可用√") }
    }

    @Test
    fun udpForwarderThatNeverListensIsReportedDown() {
        QzoneClass.保存设置(app, "NetWork", "1")
        QzoneClass.保存设置(app, "mode_udp_s", "1")
        // Without this file nothing listens for UDP forwarding, so the check must report it
        // unavailable; the wait is longer than elsewhere.
        File(app.applicationInfo.dataDir, "tinyCore/gost").delete()
        open()
        switchTo(true)
        waitFor(60000, "gost check") { log().contains("Gost 服务器不可用×") }
    }

    // Auto restart (app_ziqi): a network of subtype 0 stops the engine, whichever thread reports it.
    @Test
    fun networkWithoutSubtypeStopsEngineAndDestroyEndsTheCallback() {
        QzoneClass.保存设置(app, "app_ziqi", "1")
        val controller = open()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The activity registered exactly one network callback when it opened.
        val callback = connectivity.networkCallbacks.single()
        switchTo(true)
        val network = ShadowNetwork.newInstance(7)
        // Network 7 is reported as connected mobile data with subtype 0.
        connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        // Called from another thread and joined, so the report comes off the main thread.
        thread { callback.onAvailable(network) }.join()
        // The callback's thread leaves the switch alone; the main thread stops the engine.
        assertTrue(switch.isEnabled && switch.isChecked)
        // Host.deliver runs inside the loop so that the stop the engine queues reaches its
        // service.
        waitFor(what = "engine off") { Host.deliver(); !vpnStatus.isRunning && !switch.isChecked && switch.isEnabled }
        controller.pause().stop().destroy()
        // Destroying the screen unregisters its callback.
        assertTrue(connectivity.networkCallbacks.isEmpty())
    }
}
