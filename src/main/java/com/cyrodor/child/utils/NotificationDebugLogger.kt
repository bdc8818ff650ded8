/*
 * Keeps a rolling plain-text debug log in the app's private files directory and mirrors each
 * message to Logcat. Each write appends one timestamped line and then trims the file. Reads and
 * clears work on the same file. All three public methods synchronize on this single object, so
 * within the process an append and its trim never interleave with a read or a clear.
 */
package com.cyrodor.child.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NotificationDebugLogger {
    private const val FILE_NAME = "notification_debug.txt"
    private const val MAX_LOG_LINES = 150
    private const val TAG = "NotifDebugLogger"

    @Synchronized
    fun log(context: Context, message: String) {
        val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val logLine = "[$timestamp] $message\n"
        
        Log.d(TAG, message)

        try {
            // Same file that openFileOutput appends to, so the prune step sees the line just
            // written.
            val file = File(context.filesDir, FILE_NAME)
            
            // Append line
            context.openFileOutput(FILE_NAME, Context.MODE_APPEND).use { fos ->
                fos.write(logLine.toByteArray())
            }
            
            // Prune if necessary
            pruneLogsIfNeeded(file)
        } catch (e: Exception) {
            // Failures are only logged and never reach the caller; a failed append also skips
            // pruning.
            Log.e(TAG, "Failed to write debug log", e)
        }
    }

    private fun pruneLogsIfNeeded(file: File) {
        try {
            if (!file.exists()) return
            val lines = file.readLines()
            // Trimming waits until the file holds more than 225 lines (150 × 1.5), so it is
            // rewritten roughly once every 75 appends rather than on each call; for example, 226
            // lines drop to the newest 150.
            if (lines.size > MAX_LOG_LINES * 1.5) {
                // Keep only the latest MAX_LOG_LINES
                val keptLines = lines.takeLast(MAX_LOG_LINES)
                file.writeText(keptLines.joinToString("\n") + "\n")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prune debug log", e)
        }
    }

    @Synchronized
    fun getLogs(context: Context): List<String> {
        return try {
            val file = File(context.filesDir, FILE_NAME)
            // Lines come back oldest first; a missing file and a read error both yield an empty
            // list.
            if (file.exists()) file.readLines() else emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read debug log", e)
            emptyList()
        }
    }

    @Synchronized
    fun clearLogs(context: Context) {
        try {
            val file = File(context.filesDir, FILE_NAME)
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear debug log", e)
        }
    }
}
