/*
 * Drives PairCodeActivity against a local ParentServer: a pair code is entered and verify is
 * clicked, then the test waits for the network answer and moves the clock so the approval checks
 * run.
 */
package com.cyrodor.child

import android.widget.TextView
import com.cyrodor.child.ui.paircode.PairCodeActivity
import com.cyrodor.child.ui.permissions.PermissionsSetupActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private val server = startParentServer()
    /**
     * The activity is lazy so that linkedPhoneSkipsPairing can store an id before the activity is
     * created.
     */
    private val activity by lazy { Robolectric.buildActivity(PairCodeActivity::class.java).setup().get() }
    private val error by lazy { activity.findViewById<TextView>(R.id.tvError) }
    private val verifyButton by lazy { activity.findViewById<TextView>(R.id.btnVerify) }

    @After
    fun stopServer() = server.stop()

    private fun verify(code: String) {
        activity.findViewById<TextView>(R.id.etPairCode).text = code
        verifyButton.performClick()
    }

    private fun startedActivity() = shadowOf(activity).peekNextStartedActivity()?.component?.className

    @Test
    fun approvedCodeOpensPermissionsSetup() {
        // The spaces around the code are expected to be trimmed before the code is checked.
        verify(" ${server.issuePairCode()} ")
        val status = activity.findViewById<TextView>(R.id.tvStatus)
        waitUntil { status.text.isNotEmpty() }
        assertEquals("Waiting for admin approval...", status.text.toString())
        val deviceId = app.apiClient.deviceId
        assertTrue(deviceId > 0)

        server.setApproval(deviceId, "approved")
        // Three seconds on the clock are enough for the next approval check to see the new status.
        advance(Duration.ofSeconds(3))
        waitUntil { startedActivity() != null }
        assertEquals(PermissionsSetupActivity::class.java.name, startedActivity())
        assertEquals("Device approved! Setting up permissions...", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun badCodesAndDenialShowTheirErrors() {
        // A code with a letter is refused before any request, and the button stays enabled.
        verify("12a456")
        assertEquals("Please enter a valid 6-digit pair code.", error.text.toString())
        assertTrue(verifyButton.isEnabled)

        // A code the server never issued shows the server's own error message.
        verify("000000")
        waitUntil { verifyButton.isEnabled }
        assertEquals("Invalid or expired pair code.", error.text.toString())

        verify(server.issuePairCode())
        waitUntil { app.apiClient.isDeviceLinked }
        server.setApproval(app.apiClient.deviceId, "denied")
        advance(Duration.ofSeconds(3))
        waitUntil { verifyButton.isEnabled }
        assertEquals("Device was denied by admin. Please try again.", error.text.toString())
        // A denial clears the stored id back to -1.
        assertEquals(-1, app.apiClient.deviceId)
    }

    @Test
    fun linkedPhoneSkipsPairing() {
        // Once linked, creating the activity goes straight to permissions setup.
        app.apiClient.deviceId = 7
        assertEquals(PermissionsSetupActivity::class.java.name, startedActivity())
        assertTrue(activity.isFinishing)
    }
}
