/*
 * Checks NotificationDebugLogger's stored lines: a bracketed timestamp before each message, the
 * order kept, pruning when the count grows, and clearing.
 */
package com.cyrodor.child

import com.cyrodor.child.utils.NotificationDebugLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationDebugLoggerTest {

    @Test
    fun logKeepsStampedLinesPrunesAndClears() {
        NotificationDebugLogger.log(app, "first")
        NotificationDebugLogger.log(app, "second")
        val logs = NotificationDebugLogger.getLogs(app)
        assertEquals(2, logs.size)
        assertTrue(logs[0].matches(Regex("""\[\d{4}-\d\d-\d\d \d\d:\d\d:\d\d] first""")))
        assertTrue(logs[1].endsWith("] second"))

        repeat(223) { NotificationDebugLogger.log(app, "line $it") }
        assertEquals(225, NotificationDebugLogger.getLogs(app).size)
        NotificationDebugLogger.log(app, "last")
        val pruned = NotificationDebugLogger.getLogs(app)
        assertEquals(150, pruned.size)
        assertTrue(pruned.first().endsWith("] line 74") && pruned.last().endsWith("] last"))

        NotificationDebugLogger.clearLogs(app)
        assertTrue(NotificationDebugLogger.getLogs(app).isEmpty())
    }
}
