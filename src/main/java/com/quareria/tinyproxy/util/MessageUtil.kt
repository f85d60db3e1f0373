/*
 * Both public senders call send, which differs only in the action it sets. A receiver therefore
 * tells screen messages from service messages by action, then reads the integer under "key" and
 * the text under "content".
 */
package com.quareria.tinyproxy.util

import android.content.Context
import android.content.Intent

/**
 * Broadcasts between the screens and the running VPN service, kept inside this app.
 */
object MessageUtil {
    const val ACTION_ACTIVITY = "com.quareria.tinyproxy.action.activity"
    const val ACTION_SERVICE = "com.quareria.tinyproxy.action.service"

    fun sendMsg2UI(ctx: Context, key: Int, content: String) = send(ctx, ACTION_ACTIVITY, key, content)

    fun sendMsg2Service(ctx: Context, key: Int, content: String) = send(ctx, ACTION_SERVICE, key, content)

    private fun send(ctx: Context, action: String, key: Int, content: String) {
        val intent = Intent(action)
        intent.`package` = ctx.packageName
        // A receiver must read the extras by these exact names; under any other name the value
        // reads as missing.
        intent.putExtra("key", key)
        intent.putExtra("content", content)
        ctx.sendBroadcast(intent)
    }
}
