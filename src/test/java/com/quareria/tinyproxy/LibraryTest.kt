/*
 * Tests DoHttp and QzoneClass against a loopback HttpServer whose paths each script one answer: a
 * relative redirect, a redirect loop, a GBK body, an echo of two request headers, and "done" for
 * anything else. It covers following redirects to the end or stopping at a cycle, and decoding a
 * body in a given charset. It also covers keeping cookie pairs from several Set-Cookie lines,
 * sending the usable header lines, and empty results from explorer and getActivityIntent. tearDown
 * turns HttpURLConnection.setFollowRedirects back on, because that switch is global to the JVM.
 */
package com.quareria.tinyproxy

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.quareria.tinyproxy.core.DoHttp
import com.quareria.tinyproxy.core.QzoneClass
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/** The HTTP and text helpers of core (DoHttp, QzoneClass) against a loopback server. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var server: HttpServer
    /**
     * Port 0 at creation lets the system pick a free port, which is read back here.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    private fun answer(ex: HttpExchange, status: Int, body: ByteArray = ByteArray(0)) {
        // The request body is drained before responding, as HttpServer expects.
        ex.requestBody.readBytes()
        // -1 tells HttpServer there is no body, whereas 0 would mean a chunked body of unknown
        // length.
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
        ex.close()
    }

    private fun redirect(ex: HttpExchange, to: String) {
        ex.responseHeaders.add("Location", to)
        // A 302 with no body; the Location may be relative or absolute.
        answer(ex, 302)
    }

    @Before
    fun setUp() {
        loopbackOnly()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/relative" -> redirect(ex, "/final")
                "/ping" -> redirect(ex, "$base/pong")
                "/pong" -> redirect(ex, "$base/ping")
                "/gbk" -> answer(ex, 200, "中文".toByteArray(charset("GBK")))
                "/headers" -> answer(ex, 200, listOf("X-A", "X-B").joinToString(";") { "$it=" + ex.requestHeaders.getFirst(it)?.trim() }.toByteArray())
                else -> answer(ex, 200, "done".toByteArray())
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        server.stop(0)
        HttpURLConnection.setFollowRedirects(true)
    }

    @Test
    fun redirectsLeadToTheTargetAndACycleGivesBackTheStart() {
        // The relative Location /final must come back resolved against the server's base.
        assertEquals("$base/final", DoHttp.doGetlocation("$base/relative"))
        var cycle: String? = null
        // Running in a thread with a 10 s join makes a loop that never ends fail the assertion
        // instead of hanging the test.
        thread(isDaemon = true) { cycle = DoHttp.doGetlocation("$base/ping") }.join(10000)
        // ping and pong redirect to each other, and the result expected is the URL the loop
        // started from.
        assertEquals("$base/ping", cycle)
    }

    @Test
    fun answersAreReadInTheirCharsetCookiesKeptAsPairsAndOddHeaderLinesSkipped() {
        // The GBK bytes read back as the two characters only when decoded with the charset passed
        // in.
        assertEquals("中文", DoHttp.doPost("$base/gbk", "a=1", "GBK", null))
        // Written by hand: the loopback server above would send the header as "Set-cookie".
        val cookies = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            cookies.accept().use {
                readHttp(it.getInputStream())
                it.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: a=1; Path=/\r\nSet-Cookie: b=2; Max-Age=60\r\n" +
                        "Content-Length: 2\r\nConnection: close\r\n\r\nok").toByteArray())
            }
        }
        DoHttp.doPost_c("http://127.0.0.1:${cookies.localPort}/", "a=1")
        cookies.close()
        // Only name=value pairs remain, with Path and Max-Age dropped, and
        // eos_style_cookie=default is present too. Sorting makes the order irrelevant.
        assertEquals(listOf("a=1", "b=2", "eos_style_cookie=default"), DoHttp.GetCookies().split("; ").filter { it.isNotBlank() }.sorted())
        // The header text mixes a blank line, a line with no colon and an empty "X-C:". The echo
        // shows X-A and X-B still arrive, trimmed.
        assertEquals("X-A=1;X-B=2", QzoneClass.doGet("$base/headers", "utf-8", null, "X-A: 1\n\nX-B: 2\nno colon\nX-C:", false, false, 5000))
    }

    @Test
    fun missingEndMarkerAndMissingLauncherGiveEmptyResults() {
        // The start marker is found but no ';' follows it, so the result is empty.
        assertEquals("", QzoneClass.explorer("ecs_acc=def; ecs_token=abc", "ecs_token=", ";"))
        val app = RuntimeEnvironment.getApplication()
        // A package with no launcher activity, so getActivityIntent gives null.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "org.nolauncher"
            applicationInfo = ApplicationInfo().apply { packageName = "org.nolauncher" }
        })
        assertNull(QzoneClass.getActivityIntent(app, "org.nolauncher"))
    }
}
