/*
 * Reports whether any of the given runtime permissions is currently denied, checked against the
 * application context.
 */
package com.quareria.tinyproxy

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

class PermissionsChecker(context: Context) {
    private val mContext: Context = context.applicationContext

    fun lacksPermissions(vararg permissions: String): Boolean {
        // Stops at the first denied permission; an empty argument list gives false.
        return permissions.any { ContextCompat.checkSelfPermission(mContext, it) == PackageManager.PERMISSION_DENIED }
    }
}
