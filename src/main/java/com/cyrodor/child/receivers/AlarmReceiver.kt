package com.cyrodor.child.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.cyrodor.child.services.MonitoringService

/**
 * Exact alarm receiver.
 *
 * Two actions are handled:
 *
 * 1. ACTION_KEEP_ALIVE — restarts [MonitoringService].
 *
 * 2. ACTION_FIRE_ALARM — fires a custom alarm from [MonitoringService].
 *    If the service is running, the alarm is fired directly. If not, the
 *    service is started with the alarm action and label.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A null action stops handling. Actions that match no branch fall through the when and do
        // nothing.
        when (intent.action ?: return) {
            "com.cyrodor.child.ACTION_KEEP_ALIVE" -> {
                val serviceIntent = Intent(context, MonitoringService::class.java)
                // This is a plain start with no action, so the service goes through its normal
                // startup.
                context.startForegroundService(serviceIntent)
            }
            "com.cyrodor.child.ACTION_FIRE_ALARM" -> {
                // A missing label falls back to "Alarm", so both paths below always pass a
                // non-null label.
                val label = intent.getStringExtra("alarm_label") ?: "Alarm"
                // If service is already alive, fire the alarm directly
                val svc = MonitoringService.instance
                // Calling the live instance avoids a service start. Otherwise the service has to
                // read this same action and "alarm_label" extra from its start intent.
                if (svc != null) {
                    svc.fireCustomAlarm(label)
                } else {
                    // Service is not running — start it with the alarm action and label
                    val serviceIntent = Intent(context, MonitoringService::class.java).apply {
                        action = "com.cyrodor.child.ACTION_FIRE_ALARM"
                        putExtra("alarm_label", label)
                    }
                    context.startForegroundService(serviceIntent)
                }
            }
        }
    }
}
