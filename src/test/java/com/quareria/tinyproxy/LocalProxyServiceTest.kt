/*
 * Runs LocalProxyService under Robolectric and watches, through ProcessHandle, the real tinyCore
 * processes it starts as children of the test JVM. With the AdGuardHome setting on, s2http,
 * httpdns and AdGuardHome must all come up. One that is killed after running a while must be
 * restarted under a new pid. All must be gone once the service is destroyed, even right after it
 * starts. A second startCommand must leave the first s2http serving 18080, while the extra one
 * that cannot bind is not started again.
 */
package com.quareria.tinyproxy

import com.quareria.tinyproxy.core.QzoneClass
import com.quareria.tinyproxy.httpproxy.LocalProxyService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class LocalProxyServiceTest {
    private val core get() = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir, "tinyCore").path

    /** The tinyCore programs that this app runs now, by name (a launcher's forks, as pyenv's shim makes, left out). */
    private fun programs(): List<Pair<String, ProcessHandle>> = ProcessHandle.current().children().toList().mapNotNull { p ->
        p.info().let { it.arguments().orElse(arrayOf()) + it.command().orElse("") }.firstOrNull { it.startsWith(core) }
                ?.takeIf { p.isAlive }?.let { it.substringAfterLast('/') to p }
    }

    /**
     * toMap keeps the last pair for a repeated name, so duplicates collapse into one entry.
     */
    private fun running(): Map<String, ProcessHandle> = programs().toMap()

    private fun startWithAdGuardHome() = Robolectric.buildService(LocalProxyService::class.java).apply {
        // Saved before create so the service sees AdGuardHome turned on.
        QzoneClass.保存设置(RuntimeEnvironment.getApplication(), "AdGuardHome", "1")
        waitFor(what = "chmod of tinyCore") { File(core, "AdGuardHome").canExecute() }
        create().startCommand(0, 1)
    }

    @Test
    fun startsGuardedProgramsRestartsOneThatExitsAndEndsThemWhenDestroyed() {
        val service = startWithAdGuardHome()
        waitFor(what = "the three programs") { running().keys.containsAll(listOf("s2http", "httpdns", "AdGuardHome")) }

        // One that has run a while and dies is started again (one that exits at once could not run).
        Thread.sleep(1000)
        val first = running().getValue("httpdns")
        first.destroy()
        // Waits for an httpdns with a different pid; the old pid would mean no restart happened
        // yet.
        waitFor(what = "httpdns started again") { running()["httpdns"]?.pid()?.let { it != first.pid() } == true }
        assertNotEquals(first.pid(), running().getValue("httpdns").pid())

        service.destroy()
        waitFor(what = "programs ended") { running().isEmpty() }
        assertEquals(emptySet<String>(), running().keys)
    }

    @Test
    fun serviceDestroyedRightAfterItsStartLeavesNoProgram() {
        val service = startWithAdGuardHome()
        // Taken before destroy so the test can join the starter thread and know no late start is
        // still coming.
        val starter = service.get().m_Thread!!
        service.destroy()
        starter.join(10000)
        waitFor(what = "programs ended") { running().isEmpty() }
    }

    @Test
    fun secondStartLeavesOneS2httpServingAndStartsNoMore() {
        val service = startWithAdGuardHome()
        waitFor(what = "s2http") { "s2http" in running() }
        waitForPort(18080)
        val first = running().getValue("s2http").pid()

        // The second s2http finds 18080 taken and exits; it is not started again.
        service.startCommand(0, 2)
        val seen = HashSet<Long>()
        // GuardedProcessPool restarts a program 1 s after it exits, so sampling every 10 ms for
        // 3.5 s would catch repeated restarts.
        val end = System.currentTimeMillis() + 3500
        try {
            while (System.currentTimeMillis() < end) {
                programs().filter { it.first == "s2http" }.forEach { seen.add(it.second.pid()) }
                Thread.sleep(10)
            }
            // At most one new pid: the second s2http may be seen briefly before it exits.
            assertTrue("s2http processes seen: $seen", (seen - first).size <= 1)
            assertEquals(listOf(first), programs().filter { it.first == "s2http" }.map { it.second.pid() })
            // Connecting shows port 18080 still accepts.
            Socket("127.0.0.1", 18080).close()
        } finally {
            // Destroying in finally ends the programs even when an assertion fails.
            service.destroy()
        }
        waitFor(what = "programs ended") { running().isEmpty() }
    }
}
