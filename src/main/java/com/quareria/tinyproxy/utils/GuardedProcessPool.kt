package com.quareria.tinyproxy.utils

import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Runs helper programs and starts each one again when it exits, until killAll.
 */
class GuardedProcessPool {
    private val guards = ArrayList<Guard>()

    /**
     * Starts the program at once, so a program that can't start throws here.
     */
    @Throws(IOException::class)
    fun start(cmd: List<String>) {
        val guard = Guard(ArrayList(cmd))
        guard.launch()
        synchronized(guards) { guards.add(guard) }
        thread(isDaemon = true, name = "Guard-" + File(cmd[0]).name) { guard.watch() }
    }

    fun killAll() {
        synchronized(guards) {
            guards.forEach { it.stop() }
            guards.clear()
        }
    }

    private class Guard(val cmd: List<String>) {
        private var process: Process? = null
        private var stopped = false

        @Synchronized
        fun launch() {
            if (!stopped) {
                process = ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(File("/dev/null")).start()
            }
        }

        fun watch() {
            while (true) {
                val current = synchronized(this) { if (stopped) null else process } ?: return
                try {
                    current.waitFor()
                    Thread.sleep(1000)
                    launch()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Thread.sleep(1000)
                }
            }
        }

        @Synchronized
        fun stop() {
            stopped = true
            process?.destroy()
        }
    }
}
