/*
 * Gives Java callers the defaultDPreference property as a method.
 */
package com.quareria.tinyproxy.extension

import android.content.Context
import me.dozen.dpreference.DPreference

fun Context.getDefaultDPreference(): DPreference = defaultDPreference
