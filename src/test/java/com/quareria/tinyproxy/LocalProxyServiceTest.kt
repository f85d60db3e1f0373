package com.quareria.tinyproxy

import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.httpproxy.LocalProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocalProxyServiceTest {
    private val core get() = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "tinyCore").path

    /** The tinyCore programs running now, by name. */
    private fun running(): Map<String, ProcessHandle> = ProcessHandle.allProcesses()
            .filter { p -> p.isAlive && p.info().arguments().orElse(arrayOf()).plus(p.info().command().orElse("")).any { it.startsWith(core) } }
            .toList().associateBy { p -> (p.info().arguments().orElse(arrayOf()) + p.info().command().orElse("")).first { it.startsWith(core) }.substringAfterLast('/') }

    @Test
    fun startsGuardedProgramsRestartsOneThatExitsAndEndsThemWhenDestroyed() {
        QzoneClass.保存设置(RuntimeEnvironment.getApplication(), "AdGuardHome", "1")
        waitFor(what = "chmod of tinyCore") { File(core, "AdGuardHome").canExecute() }
        val service = Robolectric.buildService(LocalProxyService::class.java).create().startCommand(0, 1)
        waitFor(what = "the three programs") { running().keys.containsAll(listOf("s2http", "httpdns", "AdGuardHome")) }

        val first = running().getValue("httpdns")
        first.destroy()
        waitFor(what = "httpdns started again") { running()["httpdns"]?.pid()?.let { it != first.pid() } == true }
        assertNotEquals(first.pid(), running().getValue("httpdns").pid())

        service.destroy()
        waitFor(what = "programs ended") { running().isEmpty() }
        assertEquals(emptySet<String>(), running().keys)
    }
}
