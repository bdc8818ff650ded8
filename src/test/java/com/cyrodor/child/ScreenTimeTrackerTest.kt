/*
 * Feeds ScreenTimeTracker screen events while the Robolectric clock advances, and checks the day's
 * report it builds. The totals are stored in "screen_time_prefs", whose date key decides whether
 * the counters still count.
 */
package com.cyrodor.child

import android.content.Context
import com.cyrodor.child.utils.ScreenTimeTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenTimeTrackerTest {

    @Test
    fun sessionsAndUnlocksMakeTheDayStats() {
        val tracker = ScreenTimeTracker(app)
        // A tracker with no sessions today gives no report.
        assertNull(tracker.getStatsRequest(9))

        // The user-present event opens a session with no screen-on before it.
        tracker.handleUserPresent()
        advance(Duration.ofSeconds(150))
        tracker.handleScreenOff()
        tracker.handleScreenOff()
        tracker.handleScreenOn()
        advance(Duration.ofMinutes(5))
        tracker.handleUserPresent()
        tracker.handleScreenOff()

        var stats = tracker.getStatsRequest(9)!!
        // 150 s + 5 min = 7.5 minutes, reported as 7. There are two unlocks, the longest session
        // is 5 minutes, and the average is 3.
        assertEquals(listOf(9, 7, 2, 5, 3), stats.run {
            listOf(deviceId, totalScreenTimeMinutes, totalUnlocks, longestSessionMinutes, averageSessionMinutes)
        })
        // The first unlock's time stays: the second came just before the last lock
        assertNotEquals(stats.lastLockAt, stats.firstUnlockAt)
        assertNotNull(stats.firstUnlockAt)

        // An open session counts in the report, as the longest too
        tracker.handleScreenOn()
        advance(Duration.ofMinutes(8))
        stats = tracker.getStatsRequest(9)!!
        // 7.5 + 8 = 15.5 minutes, reported as 15. The open 8-minute session becomes the longest.
        assertEquals(listOf(15, 8), listOf(stats.totalScreenTimeMinutes, stats.longestSessionMinutes))
    }

    @Test
    fun anotherDayClearsTheCounters() {
        // Counters stored under an earlier date are dropped, leaving nothing to report.
        app.getSharedPreferences("screen_time_prefs", Context.MODE_PRIVATE).edit()
            .putString("current_date", "2000-01-01")
            .putInt("total_unlocks", 4)
            .putLong("total_screen_time_ms", 600_000L)
            .commit()
        assertNull(ScreenTimeTracker(app).getStatsRequest(9))
    }
}
