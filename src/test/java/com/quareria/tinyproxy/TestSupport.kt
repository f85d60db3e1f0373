/*
 * Shared test helpers. waitFor idles the main looper and polls a condition until a deadline, and
 * Host stands in for the system in starting and stopping services. loopbackOnly and freePort keep
 * fetches on this machine. Upstream is a loopback HTTP server that records each request, answers
 * inside CONNECT tunnels and hands TLS tunnels to a second listener whose certificate comes from
 * Tls, reading one request per readHttp call.
 */
package com.quareria.tinyproxy

import android.app.Service
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Collections
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

/** Idles the main looper until cond holds; fails after timeoutMs. */
fun waitFor(timeoutMs: Long = 15000, what: String = "condition", cond: () -> Boolean) {
    // The deadline is fixed once. Because the condition is tested before the clock, it still gets
    // one last check after time runs out.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/**
 * Plays Android's part for services: delivers each intent the app started to the running instance
 * of its class (creating it first), and destroys the services that stopped themselves.
 */
object Host {
    /**
     * Keeps one controller per service class, so each class has one running instance.
     */
    val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    /**
     * Never reset, so every startCommand in the run gets a new id.
     */
    private var startId = 0

    fun deliver(): Host {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // nextStartedService removes what it returns, so re-reading it each round also drains
            // starts made during startCommand.
            val intent: Intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        // Services that stopped themselves are destroyed and dropped, so a later intent creates a
        // new instance.
        services.entries.removeIf { (_, c) ->
            shadowOf(c.get()).isStoppedBySelf.also { stopped -> if (stopped) c.destroy() }
        }
        return this
    }

    inline fun <reified T : Service> get(): T? = services[T::class.java]?.get() as T?

    fun destroyAll() {
        services.values.forEach { it.destroy() }
        services.clear()
        // Also drops starts not yet delivered, so they cannot reach the next test.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
    }
}

/** Sends every fetch that isn't for 127.0.0.1 (the update check, look-ups of public hosts) to a closed loopback port. */
fun loopbackOnly() {
    val closed = java.net.Proxy(java.net.Proxy.Type.HTTP, java.net.InetSocketAddress("127.0.0.1", freePort()))
    java.net.ProxySelector.setDefault(object : java.net.ProxySelector() {
        override fun select(uri: java.net.URI) = listOf(if (uri.host == "127.0.0.1") java.net.Proxy.NO_PROXY else closed)
        override fun connectFailed(uri: java.net.URI?, sa: java.net.SocketAddress?, ioe: java.io.IOException?) {}
    })
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/**
 * With open true it waits for a connect to succeed, and with open false it waits for a connect to
 * fail.
 */
fun waitForPort(port: Int, open: Boolean = true, timeoutMs: Long = 15000) = waitFor(timeoutMs, "port $port open=$open") {
    try {
        Socket("127.0.0.1", port).close(); open
    } catch (e: Exception) {
        !open
    }
}

/** Reads one HTTP head (up to the empty line) and the body of Content-Length bytes. */
fun readHttp(input: InputStream): String? {
    val head = ByteArrayOutputStream()
    while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
        val b = input.read()
        // At end of stream it returns null when nothing was read, and otherwise the partial head
        // with no body.
        if (b < 0) return if (head.size() == 0) null else head.toString("ISO-8859-1")
        head.write(b)
    }
    val text = head.toString("ISO-8859-1")
    // The header is matched case-insensitively, and a head without one has no body. For example,
    // Content-Length: 7 reads exactly seven more bytes.
    val length = Regex("(?i)content-length: *(\\d+)").find(text)?.groupValues?.get(1)?.toInt() ?: 0
    val body = ByteArray(length)
    var off = 0
    while (off < length) {
        val n = input.read(body, off, length - off)
        if (n < 0) break
        off += n
    }
    return text + String(body, 0, off, Charsets.ISO_8859_1)
}

/**
 * A loopback upstream: answers plain HTTP requests with reply(request); on CONNECT it answers 200,
 * then serves the tunnel the same way, over TLS when the client starts a handshake. Every request
 * it reads (CONNECT heads and requests inside tunnels included) is kept in requests.
 */
class Upstream(val reply: (String) -> String = { "OK" }) : AutoCloseable {
    private val loopback = java.net.InetAddress.getLoopbackAddress()
    private val server = ServerSocket(0, 50, loopback)
    // Created on first use from tunnelToTls, so tests without TLS never open the second listener
    // or build the certificate.
    private val tlsServer: ServerSocket by lazy { Tls.server.serverSocketFactory.createServerSocket(0, 50, loopback).also { acceptLoop(it) } }
    val port: Int get() = server.localPort
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    init {
        acceptLoop(server)
    }

    // Accepts on a daemon thread until the listener closes or accept fails, and each connection
    // gets its own daemon thread.
    private fun acceptLoop(listener: ServerSocket) {
        thread(isDaemon = true) {
        while (!listener.isClosed) {
            val socket = try { listener.accept() } catch (e: Exception) { break }
            thread(isDaemon = true) { serve(socket) }
        }
        }
    }

    private fun serve(socket: Socket): Unit = socket.use {
        // The one-byte pushback lets the byte peeked after CONNECT go back into the stream.
        val input = java.io.PushbackInputStream(socket.getInputStream(), 1)
        while (true) {
            val request = readHttp(input) ?: return
            requests.add(request)
            if (request.startsWith("CONNECT ")) {
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                val first = input.read()
                if (first < 0) return
                // 0x16, the TLS handshake record type, sends the tunnel to the TLS listener. Any
                // other byte is put back and read as the next request inside the tunnel.
                if (first == 0x16) return tunnelToTls(socket, input, first)
                input.unread(first)
                continue
            }
            val body = reply(request).toByteArray()
            // Connection: close, followed by the return that closes the socket, means a client
            // reading to end of stream gets exactly one response.
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body)
            socket.getOutputStream().flush()
            return
        }
    }

    // Replays the peeked byte to its own TLS listener, then copies bytes both ways. That
    // listener's serve decrypts and records the requests inside.
    private fun tunnelToTls(client: Socket, input: InputStream, first: Int): Unit = Socket(loopback, tlsServer.localPort).use { tls ->
        tls.getOutputStream().write(first)
        thread(isDaemon = true) { try { input.copyTo(tls.getOutputStream()) } catch (e: Exception) { } }
        try { tls.getInputStream().copyTo(client.getOutputStream()) } catch (e: Exception) { }
    }

    override fun close() {
        server.close()
        if (requests.isNotEmpty()) try { tlsServer.close() } catch (e: Exception) { }
    }
}

/** A throwaway certificate for the loopback upstream, trusted by this test JVM's HTTPS clients. */
object Tls {
    /**
     * The keystore in the temp directory is kept between runs and is made with the running JDK's
     * keytool only when it is missing.
     */
    val server: SSLContext by lazy {
        val dir = File(System.getProperty("java.io.tmpdir"), "tinyproxy-test-tls").apply { mkdirs() }
        val store = File(dir, "upstream.p12")
        if (!store.exists()) {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-alias", "up", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=upstream", "-validity", "3", "-storetype", "PKCS12",
                    "-keystore", store.path, "-storepass", "secret", "-keypass", "secret")
                    .inheritIO().start().waitFor()
        }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, "secret".toCharArray()) }
        SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    /**
     * Sets process-wide defaults for HttpsURLConnection that accept any server certificate and any
     * host name, so HTTPS fetches reach Upstream's self-signed one.
     */
    fun trustAllClients() {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trustAll), null) }
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
    }
}
