package com.cyrodor.child.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.cyrodor.child.services.MonitoringService

/**
 * Starts [MonitoringService] after device boot so monitoring continues
 * without the user having to open the app.
 *
 * Triggered by BOOT_COMPLETED and QUICKBOOT_POWERON.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        // The standard boot action and two quick-boot variants are accepted. Any other action
        // returns without starting anything.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != "android.intent.action.QUICKBOOT_POWERON" &&
            action != "com.htc.intent.action.QUICKBOOT_POWERON") return

        Log.d(TAG, "Boot completed, starting monitoring service")

        // Only start if the device has been linked previously
        val prefs = context.getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE)
        val deviceId = prefs.getInt("device_id", -1)
        // device_id reads as -1 when it was never stored. Only a positive id counts as linked, so
        // 0 also skips the start.
        if (deviceId > 0) {
            val serviceIntent = Intent(context, MonitoringService::class.java)
            context.startForegroundService(serviceIntent)
            Log.d(TAG, "Monitoring service started after boot")
        } else {
            Log.d(TAG, "Device not linked, skipping service start")
        }
    }

    companion object {
        const val TAG = "BootReceiver"
    }
}
