/*
 * Context extensions that reach the application object and its shared DPreference, plus a
 * byte-rate formatter.
 */
package com.quareria.tinyproxy.extension

import android.content.Context
import com.quareria.tinyproxy.AngApplication
import me.dozen.dpreference.DPreference
import java.util.Locale

/**
 * Throws ClassCastException unless the application class is AngApplication.
 */
val Context.v2rayApplication: AngApplication
    get() = applicationContext as AngApplication

val Context.defaultDPreference: DPreference
    get() = v2rayApplication.defaultDPreference

/**
 * A byte count as a rate with 1024-based units, e.g. 1536 gives "1.50 KB/s".
 */
fun toSpeedString(bytes: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    // The loop stops at TB, so larger counts show values of 1024 or more in TB, and negative input
    // stays in B.
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ENGLISH, "%.2f %s/s", value, units[unit])
}
