package com.quareria.tinyproxy.utils

import android.app.Application

/**
 * Keeps the application that AngApplication.onCreate hands in; nothing in the app reads it yet.
 */
object Core {
    lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }
}
