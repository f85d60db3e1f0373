package com.quareria.tinyproxy.utils

import android.app.Application

/**
 * Keeps the application for code that runs outside a component, such as GuardedProcessPool.
 */
object Core {
    lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }
}
