package com.quareria.tinyproxy.utils

import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Runs helper programs and starts each one again when it exits, until killAll. A program that
 * exits within its first second can't run (its port is taken, say) and is not started again.
 * A pool that was killed starts nothing more: a run that starts again takes a new pool.
 */
class GuardedProcessPool {
    private val guards = ArrayList<Guard>()
    private var killed = false

    /**
     * Starts the program at once, so a program that can't start throws here.
     */
    @Throws(IOException::class)
    fun start(cmd: List<String>) {
        val guard = Guard(ArrayList(cmd))
        synchronized(guards) {
            if (killed) return
            guard.launch()
            guards.add(guard)
        }
        thread(isDaemon = true, name = "Guard-" + File(cmd[0]).name) { guard.watch() }
    }

    fun killAll() {
        synchronized(guards) {
            killed = true
            guards.forEach { it.stop() }
            guards.clear()
        }
    }

    private class Guard(val cmd: List<String>) {
        private var process: Process? = null
        private var launchedAt = 0L
        private var stopped = false

        @Synchronized
        fun launch() {
            if (!stopped) {
                process = ProcessBuilder(cmd).redirectErrorStream(true)
                        .redirectOutput(File("/dev/null")).start()
                launchedAt = System.currentTimeMillis()
            }
        }

        fun watch() {
            while (true) {
                val current = synchronized(this) { if (stopped) null else process } ?: return
                try {
                    current.waitFor()
                    if (System.currentTimeMillis() - synchronized(this) { launchedAt } < 1000) return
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
