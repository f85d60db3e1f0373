/*
 * Holds one AngConfig in memory. inject loads it from DPreference, and storeConfigFile writes it
 * back whole as JSON after each change made here. Server lists come in as text: importBatchConfig
 * splits them into lines, parse picks a parser by scheme and keeps only results with an address
 * and a positive port, and the kept servers go to the head of configs.vmess. inject must run
 * before storeConfigFile, because app is lateinit and reading it unset throws.
 */
package com.quareria.tinyproxy.util

import android.text.TextUtils
import android.util.Base64
import com.google.gson.Gson
import com.quareria.tinyproxy.AngApplication
import com.quareria.tinyproxy.dto.AngConfig
import com.quareria.tinyproxy.dto.EConfigType
import com.quareria.tinyproxy.extension.defaultDPreference
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * The V engine's servers and subscriptions, saved as JSON in the app's DPreference.
 */
object AngConfigManager {
    private const val PREF_ANG_CONFIG = "pref_ang_config"
    private lateinit var app: AngApplication
    /**
     * Starts as an empty AngConfig, so anything read before inject sees no servers.
     */
    var configs = AngConfig()

    fun inject(app: AngApplication) {
        this.app = app
        val saved = app.defaultDPreference.getPrefString(PREF_ANG_CONFIG, "")
        // An empty saved string gives a fresh AngConfig instead of a parse.
        configs = if (TextUtils.isEmpty(saved)) AngConfig() else Gson().fromJson(saved, AngConfig::class.java)
    }

    fun storeConfigFile() {
        app.defaultDPreference.setPrefString(PREF_ANG_CONFIG, Gson().toJson(configs))
    }

    /**
     * Adds the server at the end when index is -1, otherwise replaces the one at index.
     */
    fun addServer(vmess: AngConfig.VmessBean, index: Int): Int {
        // Any index other than -1 must lie inside the list, or the set throws; when the call
        // returns, the result is 0.
        if (index == -1) configs.vmess.add(vmess) else configs.vmess[index] = vmess
        storeConfigFile()
        return 0
    }

    fun removeServer(index: Int): Int {
        // An index out of range returns -1 and changes nothing.
        if (index < 0 || index >= configs.vmess.size) return -1
        configs.vmess.removeAt(index)
        storeConfigFile()
        return 0
    }

    /**
     * Imports each vmess://, ss://, socks:// and trojan:// line to the top of the list, in order.
     * An update of a subscription (append) replaces that subscription's servers. Returns the count.
     */
    fun importBatchConfig(servers: String?, subid: String, append: Boolean): Int {
        if (TextUtils.isEmpty(servers)) return 0
        // Lines that fail to parse are dropped, so three lines with one bad one return 2.
        val beans = servers!!.lines().mapNotNull { parse(it.trim(), subid) }
        if (beans.isEmpty()) return 0
        // The subscription's old servers are removed only after at least one new line has parsed,
        // so an update that is empty or fully broken keeps them.
        if (append && !TextUtils.isEmpty(subid)) configs.vmess.removeAll { it.subid == subid }
        // Adding at 0 keeps the lines in their order at the head of the list.
        configs.vmess.addAll(0, beans)
        storeConfigFile()
        return beans.size
    }

    private fun parse(line: String, subid: String): AngConfig.VmessBean? {
        // Any exception affects only this line, which yields null.
        return try {
            val bean = when {
                line.startsWith("vmess://") -> parseVmess(line.substring(8))
                line.startsWith("ss://") -> parseUserInfoLink(line, EConfigType.SHADOWSOCKS)
                line.startsWith("socks://") -> parseUserInfoLink(line, EConfigType.SOCKS)
                line.startsWith("trojan://") -> parseUserInfoLink(line, EConfigType.TROJAN)
                else -> null
            } ?: return null
            if (TextUtils.isEmpty(bean.address) || bean.port <= 0) return null
            bean.subid = subid
            bean
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun decodeBase64(text: String): String {
        // The URL-safe characters '-' and '_' are mapped to '+' and '/' before decoding.
        return String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    }

    /**
     * vmess:// carries base64 JSON: add, port, id, aid, scy, net, type, host, path, tls, ps, v, and
     * allowInsecure ("1" or "true") where the link turns certificate checks off.
     */
    private fun parseVmess(body: String): AngConfig.VmessBean {
        val json = JSONObject(decodeBase64(body))
        val bean = AngConfig.VmessBean()
        bean.configType = EConfigType.VMESS.value
        bean.configVersion = json.optInt("v", 2)
        bean.remarks = json.optString("ps")
        bean.address = json.optString("add")
        // A missing or non-numeric port throws; parse catches the exception and drops the line.
        bean.port = json.optString("port").toInt()
        bean.id = json.optString("id")
        // A non-numeric aid becomes 0 instead of failing the line.
        bean.alterId = json.optString("aid", "0").toIntOrNull() ?: 0
        bean.security = json.optString("scy", "auto")
        bean.network = json.optString("net", "tcp")
        bean.headerType = json.optString("type", "none")
        bean.requestHost = json.optString("host")
        bean.path = json.optString("path")
        bean.streamSecurity = json.optString("tls")
        bean.allowlnsecure = json.optString("allowInsecure") in listOf("1", "true")
        return bean
    }

    /**
     * ss://, socks:// and trojan:// links: [userinfo@]host:port[?query][#remarks], where the user
     * info, or for the old ss form the whole part before #, may be base64.
     */
    private fun parseUserInfoLink(line: String, type: EConfigType): AngConfig.VmessBean {
        val scheme = line.substringBefore("://")
        var rest = line.substringAfter("://")
        // The text after '#' is URL-decoded to become the remarks; without a '#' the remarks are
        // empty.
        val remarks = URLDecoder.decode(rest.substringAfter('#', ""), "UTF-8")
        rest = rest.substringBefore('#')
        if (!rest.contains('@') && type != EConfigType.TROJAN) {
            // The old single-string form: the part before '?' is decoded from base64 and used only
            // if the result contains '@'. Otherwise rest stays unchanged.
            val decoded = try { decodeBase64(rest.substringBefore('?')) } catch (e: IllegalArgumentException) { "" }
            if (decoded.contains('@')) rest = decoded
        }
        // Spaces are escaped so URI accepts the string. URI gives host and port, and the port is
        // -1 when absent, which parse rejects.
        val uri = URI("$scheme://" + rest.replace(" ", "%20"))
        // The user info is everything before the last '@'. For ss and socks, user info without a
        // ':' is taken as base64; "method:password" is used as it is.
        var userInfo = URLDecoder.decode(rest.substringBeforeLast('@', ""), "UTF-8")
        if (type != EConfigType.TROJAN && !userInfo.contains(':') && userInfo.isNotEmpty()) {
            userInfo = decodeBase64(userInfo)
        }
        val bean = AngConfig.VmessBean()
        bean.configType = type.value
        bean.remarks = remarks
        bean.address = uri.host ?: ""
        bean.port = uri.port
        when (type) {
            EConfigType.SHADOWSOCKS -> {
                // ss splits at the first ':': the method goes to security and the rest, the
                // password, to id.
                bean.security = userInfo.substringBefore(':')
                bean.id = userInfo.substringAfter(':')
            }
            EConfigType.SOCKS -> {
                // socks puts the user name in id and the text after the first ':' in security,
                // which is empty when there is no ':'.
                bean.id = userInfo.substringBefore(':')
                bean.security = userInfo.substringAfter(':', "")
            }
            else -> {
                // trojan keeps the whole user info as id, always sets streamSecurity to "tls", and
                // takes the sni query value as requestHost, or an empty string when there is none.
                bean.id = userInfo
                bean.streamSecurity = "tls"
                bean.requestHost = uri.query?.split('&')?.firstOrNull { it.startsWith("sni=") }?.substringAfter('=') ?: ""
            }
        }
        return bean
    }
}
