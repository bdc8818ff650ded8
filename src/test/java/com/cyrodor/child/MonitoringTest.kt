/*
 * Checks how monitoring gets started (after permissions, at boot, by keep-alive and by alarms) and
 * runs one full sync against a local ParentServer. Started services are read from Robolectric's
 * queue, and broadcasts are delivered by idling the main looper. The last test pairs, sets rules
 * on the server, then moves the clock past the sync interval so that screen time is reported.
 */
package com.cyrodor.child

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.cyrodor.child.models.CallRestriction
import com.cyrodor.child.models.ContactRule
import com.cyrodor.child.receivers.AlarmReceiver
import com.cyrodor.child.receivers.BootReceiver
import com.cyrodor.child.services.MonitoringService
import com.cyrodor.child.ui.permissions.PermissionsSetupActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MonitoringTest {

    /**
     * Robolectric removes the intent it returns, so each check sees only the starts made since the
     * previous one.
     */
    private fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    private fun send(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The explicit class sends the alarm straight to AlarmReceiver rather than to every matching
     * receiver.
     */
    private fun fireAlarm(label: String) = send(
        Intent("com.cyrodor.child.ACTION_FIRE_ALARM").setClass(app, AlarmReceiver::class.java)
            .putExtra("alarm_label", label)
    )

    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun answeredPermissionsStartMonitoring() {
        // setup runs onCreate, so the permission request is already made and no service has
        // started yet.
        val activity = Robolectric.buildActivity(PermissionsSetupActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_PHONE_STATE in request.requestedPermissions)
        assertNull(nextStartedService())

        // The request is answered as though the user granted everything.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        assertEquals(MonitoringService::class.java.name, nextStartedService()?.component?.className)
    }

    @Test
    fun bootStartsMonitoringOnlyWhenLinked() {
        // The device id is still -1 here, so booting starts nothing.
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(nextStartedService())

        app.apiClient.deviceId = 3
        // A linked phone still ignores an action that is not a boot action.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(nextStartedService())
        // QUICKBOOT_POWERON starts monitoring just as BOOT_COMPLETED would.
        send(Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(MonitoringService::class.java.name, nextStartedService()?.component?.className)
    }

    @Test
    fun keepAliveRestartsMonitoring() {
        send(Intent("com.cyrodor.child.ACTION_KEEP_ALIVE").setClass(app, AlarmReceiver::class.java))
        assertEquals(MonitoringService::class.java.name, nextStartedService()?.component?.className)
    }

    @Test
    fun alarmFiresByStartingTheServiceOrThroughIt() {
        // With no running service, AlarmReceiver starts one that carries the alarm action and
        // label.
        fireAlarm("Homework")
        val start = nextStartedService()!!
        assertEquals("com.cyrodor.child.ACTION_FIRE_ALARM", start.action)
        // Creating the service sets instance, and startCommand then runs onStartCommand, which
        // posts the "Homework" alarm.
        val service = Robolectric.buildService(MonitoringService::class.java, start).create().startCommand(0, 1)
        assertTrue("Homework" in notificationTitles())

        // Now that instance is set, the alarm is posted through it and no new start is queued.
        fireAlarm("Bedtime")
        assertNull(nextStartedService())
        assertTrue("Bedtime" in notificationTitles())
        service.destroy()
        assertNull(MonitoringService.instance)
    }

    @Test
    fun serviceKeepsTheParentsRulesAndReportsScreenTime() {
        val server = startParentServer()
        try {
            val code = server.issuePairCode()
            val deviceId = runBlocking { app.apiClient.verifyPairCode(code, "Phone", "P1", "15", "1.0.0") }.data!!.deviceId
            app.apiClient.deviceId = deviceId
            // The rules are set before the service exists, so the first sync, which runs from
            // onCreate, fetches them.
            server.device(deviceId).callRestrictions = listOf(mapOf("restriction_type" to "block_unknown", "is_active" to 1))
            server.device(deviceId).contactRules = listOf(
                mapOf("phone_number" to "+15550100199", "rule_type" to "blacklist",
                    "block_incoming" to 1, "block_outgoing" to 0, "is_active" to 1)
            )

            val service = Robolectric.buildService(MonitoringService::class.java).create().startCommand(0, 1)
            assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
            val prefs = app.getSharedPreferences("cyrodor_monitor", 0)
            // sync stores contact_rules after call_restrictions, so once this key appears both
            // lists are in place.
            waitUntil { prefs.contains("contact_rules") }
            val gson = Gson()
            assertEquals(
                listOf(CallRestriction("block_unknown", 1)),
                gson.fromJson<List<CallRestriction>>(prefs.getString("call_restrictions", null),
                    object : TypeToken<List<CallRestriction>>() {}.type)
            )
            assertEquals(
                listOf(ContactRule("+15550100199", "blacklist", 1, 0, 1)),
                gson.fromJson<List<ContactRule>>(prefs.getString("contact_rules", null),
                    object : TypeToken<List<ContactRule>>() {}.type)
            )

            // Two minutes of screen time, then three more minutes off, makes five in all, which
            // fires the next sync. That sync posts the stats for the two minutes.
            send(Intent(Intent.ACTION_SCREEN_ON))
            advance(Duration.ofMinutes(2))
            send(Intent(Intent.ACTION_SCREEN_OFF))
            advance(Duration.ofMinutes(3))
            waitUntil { server.device(deviceId).screenTime.isNotEmpty() }
            val stats = server.device(deviceId).screenTime.values.single()
            // Gson reads JSON numbers into a Map as Double, so the id and the minutes are compared
            // as doubles.
            assertEquals(deviceId.toDouble(), stats["device_id"])
            assertEquals(2.0, stats["total_screen_time_minutes"])
            service.destroy()
        } finally {
            server.stop()
        }
    }
}
