/*
 * Holds stateless helpers that the app calls one at a time: clipboard and asset reading, URL
 * checks, base64 decoding of subscription text, a blocking HTTP fetch, and starting or stopping
 * the VPN service. Starting launches V2RayVpnService directly. Stopping only broadcasts MSG_STOP
 * through MessageUtil, so it has an effect only when something receives ACTION_SERVICE.
 */
package com.quareria.tinyproxy.util

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Base64
import android.util.Patterns
import android.webkit.URLUtil
import com.quareria.tinyproxy.service.V2RayVpnService
import java.net.HttpURLConnection
import java.net.URL

object Utils {

    fun getClipboard(context: Context): String? {
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Gives null when there is no clip or the clip has no item; coerceToText also turns a URI
        // or intent item into text.
        val clip = cmb.primaryClip ?: return null
        if (clip.itemCount == 0) return null
        return clip.getItemAt(0).coerceToText(context)?.toString()
    }

    fun readTextFromAssets(context: Context, fileName: String): String {
        // use closes the stream even if reading throws, and a missing asset throws IOException to
        // the caller.
        return context.assets.open(fileName).bufferedReader().use { it.readText() }
    }

    fun isValidUrl(value: String?): Boolean {
        // Both checks must pass: the scheme is http or https, and the whole string matches the
        // platform's web URL pattern. Null gives false.
        return value != null && (URLUtil.isHttpUrl(value) || URLUtil.isHttpsUrl(value)) &&
                Patterns.WEB_URL.matcher(value).matches()
    }

    /**
     * Decodes base64 subscription text (also the URL-safe alphabet); text that isn't base64 gives "".
     */
    fun decode(text: String): String {
        return try {
            // Mapping '-' to '+' and '_' to '/' lets URL-safe input decode with the standard
            // alphabet, and trim drops surrounding whitespace and newlines. The bytes become text
            // in the platform default charset.
            String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))
        } catch (e: IllegalArgumentException) {
            ""
        }
    }

    fun getUrlContentWithCustomUserAgent(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        // Each 15000 ms limit bounds connecting and each read separately. An HTTP error status
        // makes inputStream throw IOException, which reaches the caller after finally disconnects.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("User-Agent", "TinyProxy/" + Build.VERSION.RELEASE)
        try {
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Starts the V engine's VPN service; false while the user hasn't allowed the VPN yet.
     */
    fun startVService(context: Context): Boolean {
        // prepare returns a consent intent while the user hasn't allowed the VPN; the caller must
        // show it and then call this again.
        if (VpnService.prepare(context) != null) return false
        val intent = Intent(context.applicationContext, V2RayVpnService::class.java)
        // From Android O a start from the background must be a foreground start, so the service
        // must call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        return true
    }

    fun stopVService(context: Context) {
        // Stops by message rather than stopService, sending MSG_STOP with empty content.
        MessageUtil.sendMsg2Service(context, V2RayVpnService.MSG_STOP, "")
    }
}
