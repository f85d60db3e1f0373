/*
 * Gives Java callers a static call for the version name that QzoneClass reads.
 */
package com.quareria.tinyproxy.core

import android.content.Context

object GetPackageInfo {
    @JvmStatic
    fun getVersionName(context: Context): String = QzoneClass.getVersionName(context)
}
