/*
 * Runs as a foreground service that owns a ScreenTimeTracker, which is fed by a receiver
 * registered at run time, plus a main-thread coroutine loop that syncs with the server. onCreate
 * keeps a fixed order: channels, then the foreground notification, then the tracker, then the
 * receiver that uses the tracker, and last the loop. The static instance lets alarms reach a
 * running service without starting it again.
 */
package com.cyrodor.child.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.IBinder
import com.cyrodor.child.CyroDorApp
import com.cyrodor.child.utils.ScreenTimeTracker
import com.google.gson.Gson
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground monitoring: feeds screen events to [ScreenTimeTracker], and while the phone is linked
 * keeps the parent's call rules in "cyrodor_monitor" for CallReceiver and reports screen time, at
 * start and then every [SYNC_INTERVAL_MS].
 */
class MonitoringService : Service() {

    companion object {
        /** The running service, or null; AlarmReceiver fires alarms through it. */
        var instance: MonitoringService? = null

        private const val CHANNEL_ID = "monitoring"
        private const val ALARM_CHANNEL_ID = "alarms"
        /**
         * Separate ids keep an alarm from replacing the ongoing notification. Every alarm reuses
         * its own id, so a new alarm replaces the previous one.
         */
        private const val NOTIFICATION_ID = 1
        private const val ALARM_NOTIFICATION_ID = 2
        /**
         * 5 × 60 × 1000 = 300,000 ms: five minutes from the end of one sync to the start of the
         * next.
         */
        private const val SYNC_INTERVAL_MS = 5 * 60 * 1000L
    }

    private val scope = MainScope()
    private lateinit var tracker: ScreenTimeTracker

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> tracker.handleScreenOn()
                Intent.ACTION_SCREEN_OFF -> tracker.handleScreenOff()
                Intent.ACTION_USER_PRESENT -> tracker.handleUserPresent()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel(ALARM_CHANNEL_ID, "Alarms", NotificationManager.IMPORTANCE_HIGH).apply {
                // A channel's sound is fixed once the channel exists on a phone, so later changes
                // here do not reach phones that already created it.
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                )
            }
        )
        // A service started with startForegroundService must call startForeground promptly, or the
        // system stops the app.
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Monitoring is active")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setOngoing(true)
                .build()
        )

        tracker = ScreenTimeTracker(this)
        // Screen on and off broadcasts reach only receivers registered at run time, so this
        // receiver lives exactly as long as the service.
        registerReceiver(screenReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        })

        scope.launch {
            // isActive turns false once onDestroy cancels the scope, which ends the loop at this
            // check or during delay.
            while (isActive) {
                sync()
                delay(SYNC_INTERVAL_MS)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "com.cyrodor.child.ACTION_FIRE_ALARM") {
            fireCustomAlarm(intent.getStringExtra("alarm_label") ?: "Alarm")
        }
        // START_STICKY has the system recreate the service after killing it and call this again
        // with a null intent, which is why the action check uses a safe call.
        return START_STICKY
    }

    fun fireCustomAlarm(label: String) {
        val notification = Notification.Builder(this, ALARM_CHANNEL_ID)
            .setContentTitle(label)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(ALARM_NOTIFICATION_ID, notification)
    }

    /** Failed requests leave the stored rules as they are; the next round tries again. */
    private suspend fun sync() {
        val apiClient = (application as CyroDorApp).apiClient
        if (!apiClient.isDeviceLinked) return
        val deviceId = apiClient.deviceId
        val prefs = getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE)
        val gson = Gson()

        val restrictions = apiClient.getCallRestrictions(deviceId)
        if (restrictions.success && restrictions.data != null) {
            // The parsed list is written back through Gson, so the stored keys are the
            // SerializedName ones, the same shape that CallReceiverTest writes.
            prefs.edit().putString("call_restrictions", gson.toJson(restrictions.data)).apply()
        }
        val rules = apiClient.getContactRules(deviceId)
        if (rules.success && rules.data != null) {
            prefs.edit().putString("contact_rules", gson.toJson(rules.data)).apply()
        }
        // Stats are posted even when the rule requests failed. A null request, as from a fresh
        // tracker, sends nothing, and the answer is ignored.
        tracker.getStatsRequest(deviceId)?.let { apiClient.sendScreenTimeStats(it) }
    }

    override fun onDestroy() {
        unregisterReceiver(screenReceiver)
        scope.cancel()
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
