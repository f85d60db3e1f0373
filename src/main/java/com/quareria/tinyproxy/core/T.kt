/*
 * Shows long toasts from text or a string resource id.
 */
package com.quareria.tinyproxy.core

import android.content.Context
import android.widget.Toast

/**
 * Long toasts from text or a string resource.
 */
object T {
    @JvmStatic
    fun showLong(context: Context, message: CharSequence) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    @JvmStatic
    fun showLong(context: Context, message: Int) {
        // An Int is taken as a resource id, so numbers meant for display must be passed as text.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
