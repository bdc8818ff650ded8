/*
 * Drives CallReceiver through real broadcasts in Robolectric, after writing the rule JSON that
 * MonitoringService would store. Incoming calls are judged by a log line the receiver writes when
 * it ends a call, and outgoing calls by the result data of the ordered broadcast.
 */
package com.cyrodor.child

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallReceiverTest {
    /**
     * The blacklisted number is stored with country code and no spaces; the tests below dial it in
     * other formats.
     */
    private val blacklist = """[{"phone_number":"+15550100199","rule_type":"blacklist",
        "block_incoming":1,"block_outgoing":1,"is_active":1}]"""

    /**
     * commit writes synchronously, so the rules are on disk before the broadcast that follows.
     */
    private fun rules(restrictions: String, contactRules: String = "[]") {
        app.getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE).edit()
            .putString("call_restrictions", restrictions).putString("contact_rules", contactRules).commit()
    }

    /**
     * Rings with [number] (no number extra at all unless [withExtra]) and tells whether
     * CallReceiver ended the call.
     */
    private fun ring(number: String?, withExtra: Boolean = true): Boolean {
        // Clearing the log keeps an earlier ring's "endCall() result" line from counting for this
        // one.
        ShadowLog.clear()
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        if (withExtra) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowLog.getLogsForTag("CallReceiver").any { it.msg.startsWith("endCall() result") }
    }

    /** Dials [number] as the ordered outgoing-call broadcast and gives the number it ends with. */
    private fun dial(number: String): String? {
        // The starting value differs from null, so a number cleared by CallReceiver can be told
        // apart from a result that never arrived.
        var result: String? = "not delivered"
        // The final receiver runs after every other receiver and reads the result data they leave.
        // Null means the call was cancelled.
        app.sendOrderedBroadcast(
            Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    result = resultData
                }
            },
            null, Activity.RESULT_OK, number, null
        )
        shadowOf(Looper.getMainLooper()).idle()
        return result
    }

    @Test
    fun incomingCallsFollowRestrictionsAndBlacklist() {
        rules("""[{"restriction_type":"block_all_incoming","is_active":1}]""")
        assertTrue(ring("+15551234567"))

        rules("""[{"restriction_type":"block_unknown","is_active":1}]""")
        // Both a missing number and an empty number count as unknown under block_unknown.
        assertTrue(ring(null))
        assertTrue(ring(""))
        assertFalse(ring("+15551234567"))
        // The copy without the number extra, sent beside the one with it to an app holding READ_CALL_LOG.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // With READ_CALL_LOG granted, the broadcast without the number extra is expected to be
        // left alone rather than treated as unknown.
        assertFalse(ring(null, withExtra = false))

        // Unparsable restrictions must not stop the blacklist. "+1 (555) 010-0199" still matches
        // once its formatting is dropped, while "5550100199", which lacks the country code, does
        // not.
        rules("not json", blacklist)
        assertTrue(ring("+1 (555) 010-0199"))
        assertFalse(ring("5550100199"))

        // With every is_active flag set to 0, neither the restriction nor the blacklist ends the
        // call.
        rules("""[{"restriction_type":"block_all_incoming","is_active":0}]""", blacklist.replace("\"is_active\":1", "\"is_active\":0"))
        assertFalse(ring("+15550100199"))
    }

    @Test
    fun outgoingCallsFollowRestrictionsAndBlacklist() {
        rules("""[{"restriction_type":"block_all_outgoing","is_active":1}]""")
        assertNull(dial("+15551234567"))

        rules("[]", blacklist)
        assertNull(dial("+1 555 010 0199"))
        // A number that matches no rule keeps its result data unchanged.
        assertEquals("+15551234567", dial("+15551234567"))
    }
}
