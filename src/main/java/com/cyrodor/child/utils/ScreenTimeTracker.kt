/*
 * Accumulates one day's screen usage in a private SharedPreferences store from screen-on,
 * screen-off and user-present events, and builds a ScreenTimeStatsRequest on demand. Every public
 * entry point first calls checkDateRollover, which wipes all counters once the local date differs
 * from the stored one, so the stored figures restart each day. A session opens at screen-on, or at
 * user-present if none is open, and closes at screen-off, where its length is added to the total
 * and checked against the longest session. getStatsRequest folds any still-open session into its
 * figures without saving it.
 */
package com.cyrodor.child.utils

import android.content.Context
import android.content.SharedPreferences
import com.cyrodor.child.models.ScreenTimeStatsRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ScreenTimeTracker(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("screen_time_prefs", Context.MODE_PRIVATE)
    /**
     * Both formatters use the device's default time zone, so the day boundary and stored
     * timestamps follow local time.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }
    private val timeFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }

    init {
        checkDateRollover()
    }

    private fun checkDateRollover() {
        val today = dateFormat.format(Date())
        val savedDate = prefs.getString("current_date", "")
        // With no stored date the comparison fails, so a fresh store is stamped with today.
        // clear() removes every key, including an open session's start, so a session running past
        // midnight is not carried into the new day.
        if (today != savedDate) {
            // Midnight crossing: reset counters and set new date
            prefs.edit()
                .clear()
                .putString("current_date", today)
                .apply()
        }
    }

    fun handleScreenOn() {
        checkDateRollover()
        // Overwrites any earlier start, so a second screen-on without a screen-off restarts the
        // session.
        val now = System.currentTimeMillis()
        prefs.edit()
            .putLong("session_start_time", now)
            .apply()
    }

    fun handleScreenOff() {
        checkDateRollover()
        val now = System.currentTimeMillis()
        val sessionStart = prefs.getLong("session_start_time", 0L)
        // A start of 0 means no open session, so a screen-off without a recorded start changes
        // nothing.
        if (sessionStart > 0) {
            val sessionLengthMs = now - sessionStart
            // Integer division truncates, e.g. 179,999 ms counts as 2 minutes for the longest
            // session, while the total keeps full milliseconds.
            val sessionLengthMinutes = (sessionLengthMs / 60000).toInt()
            
            // Update longest session
            val longestSession = prefs.getInt("longest_session_minutes", 0)
            if (sessionLengthMinutes > longestSession) {
                prefs.edit().putInt("longest_session_minutes", sessionLengthMinutes).apply()
            }

            // Add to total screen time
            val totalScreenTimeMs = prefs.getLong("total_screen_time_ms", 0L) + sessionLengthMs
            prefs.edit().putLong("total_screen_time_ms", totalScreenTimeMs).apply()

            // Reset session start time
            prefs.edit().putLong("session_start_time", 0L).apply()
            
            // Save last lock at
            prefs.edit().putString("last_lock_at", timeFormat.format(Date(now))).apply()
        }
    }

    fun handleUserPresent() {
        checkDateRollover()
        val now = System.currentTimeMillis()
        
        // Increment unlocks
        val unlocks = prefs.getInt("total_unlocks", 0) + 1
        // The unlock count, first-unlock time and fallback start share one editor and are written
        // together at apply.
        val edit = prefs.edit().putInt("total_unlocks", unlocks)

        // Save first unlock time if it's the very first unlock of the day
        if (unlocks == 1) {
            edit.putString("first_unlock_at", timeFormat.format(Date(now)))
        }

        // Ensure session is active (if screen is interactive but no screen_on event was caught)
        val sessionStart = prefs.getLong("session_start_time", 0L)
        if (sessionStart == 0L) {
            edit.putLong("session_start_time", now)
        }
        
        edit.apply()
    }

    fun getStatsRequest(deviceId: Int): ScreenTimeStatsRequest? {
        checkDateRollover()
        // Rollover has just stamped the date, so this normally yields today.
        val date = prefs.getString("current_date", "") ?: return null
        val totalUnlocks = prefs.getInt("total_unlocks", 0)
        val totalScreenTimeMs = prefs.getLong("total_screen_time_ms", 0L)

        // If no unlocks and no screen time, return null (nothing to report)
        if (totalUnlocks == 0 && totalScreenTimeMs == 0L) return null

        // Get live session time if screen is currently on
        var currentSessionMs = 0L
        val sessionStart = prefs.getLong("session_start_time", 0L)
        if (sessionStart > 0) {
            currentSessionMs = System.currentTimeMillis() - sessionStart
        }

        val effectiveTotalMs = totalScreenTimeMs + currentSessionMs
        // Milliseconds are summed before converting, e.g. 50 stored minutes plus a 12.5-minute
        // open session give 62 minutes.
        val totalScreenTimeMinutes = (effectiveTotalMs / 60000).toInt()
        val currentSessionMinutes = (currentSessionMs / 60000).toInt()

        // Calculate effective longest session (max of stored longest and current active session)
        var longestSession = prefs.getInt("longest_session_minutes", 0)
        if (currentSessionMinutes > longestSession) {
            longestSession = currentSessionMinutes
        }

        // Calculate average session minutes (total / unlocks)
        val averageSessionMinutes = if (totalUnlocks > 0) {
            // This is an average per unlock, not per session: 62 minutes over 5 unlocks gives 12.
            // With screen time but zero unlocks, the whole total is reported.
            totalScreenTimeMinutes / totalUnlocks
        } else {
            totalScreenTimeMinutes
        }

        // Either time stays null until today's first unlock or first completed screen-off.
        val firstUnlockAt = prefs.getString("first_unlock_at", null)
        val lastLockAt = prefs.getString("last_lock_at", null)

        return ScreenTimeStatsRequest(
            deviceId = deviceId,
            date = date,
            totalScreenTimeMinutes = totalScreenTimeMinutes,
            totalUnlocks = totalUnlocks,
            firstUnlockAt = firstUnlockAt,
            lastLockAt = lastLockAt,
            longestSessionMinutes = longestSession,
            averageSessionMinutes = averageSessionMinutes
        )
    }
}
