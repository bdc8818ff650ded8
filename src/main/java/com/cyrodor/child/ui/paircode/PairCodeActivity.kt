/*
 * Links this device by having the user enter a six-digit pair code, then waits for an
 * administrator's approval before moving on to the permissions setup screen. onCreate either
 * forwards an already-linked device at once or wires the verify button. That button validates the
 * code, sends it with device details through the app's ApiClient and stores the returned device
 * id. Success starts a coroutine that checks approval every three seconds, and isPolling is the
 * flag that ends that loop on approval, denial or destruction.
 */
package com.cyrodor.child.ui.paircode

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.cyrodor.child.CyroDorApp
import com.cyrodor.child.R
import com.cyrodor.child.api.ApiClient
import com.cyrodor.child.ui.permissions.PermissionsSetupActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PairCodeActivity : AppCompatActivity() {

    /**
     * Resolved on first access, which happens in onCreate once the application object is attached.
     */
    private val apiClient: ApiClient by lazy {
        (application as CyroDorApp).apiClient
    }

    /**
     * Loop condition for the approval poll. The loop reads it only between iterations, so clearing
     * it ends polling at the next check rather than mid-request.
     */
    private var isPolling = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If already linked, skip to permissions
        if (apiClient.isDeviceLinked) {
            startActivity(Intent(this, PermissionsSetupActivity::class.java))
            // Finishing removes this screen from the back stack, and the return skips inflating a
            // layout that would never be shown.
            finish()
            return
        }

        setContentView(R.layout.activity_pair_code)

        val etPairCode = findViewById<TextInputEditText>(R.id.etPairCode)
        val btnVerify = findViewById<MaterialButton>(R.id.btnVerify)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val tvError = findViewById<TextView>(R.id.tvError)
        val tvStatus = findViewById<TextView>(R.id.tvStatus)

        btnVerify.setOnClickListener {
            val code = etPairCode.text.toString().trim()
            // Only exactly six digits pass after trimming. For example, " 012345 " is accepted,
            // while "12345" or "12a456" shows the error without any request being sent.
            if (code.length != 6 || !code.all { char -> char.isDigit() }) {
                tvError.text = "Please enter a valid 6-digit pair code."
                tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }

            tvError.visibility = View.GONE
            // Disabling the button prevents parallel verification requests. It is re-enabled only
            // on failure or denial.
            btnVerify.isEnabled = false
            progressBar.visibility = View.VISIBLE

            val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
            val deviceModel = Build.MODEL
            val androidVersion = Build.VERSION.RELEASE
            val appVersion = "1.0.0"

            // The coroutine is tied to the activity's lifecycle, so it is cancelled if the screen
            // is destroyed while the request runs.
            lifecycleScope.launch {
                val result = apiClient.verifyPairCode(
                    pairCode = code,
                    deviceName = deviceName,
                    deviceModel = deviceModel,
                    androidVersion = androidVersion,
                    appVersion = appVersion
                )

                if (result.success && result.data != null) {
                    apiClient.deviceId = result.data.deviceId
                    tvStatus.text = "Waiting for admin approval..."
                    tvStatus.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE

                    // Start polling for approval
                    startApprovalPolling(result.data.deviceId)
                } else {
                    // Shows the server or client message as it was returned.
                    tvError.text = result.message
                    tvError.visibility = View.VISIBLE
                    btnVerify.isEnabled = true
                    progressBar.visibility = View.GONE
                }
            }
        }
    }

    private fun startApprovalPolling(deviceId: Int) {
        isPolling = true
        lifecycleScope.launch {
            // The delay comes before each request, so the first check runs about three seconds
            // after verification. Unsuccessful responses and pending statuses simply lead to
            // another round.
            while (isPolling) {
                delay(3000) // Poll every 3 seconds
                val result = apiClient.checkApproval(deviceId)
                if (result.success && result.data != null) {
                    if (result.data.isApproved) {
                        isPolling = false
                        Toast.makeText(
                            this@PairCodeActivity,
                            "Device approved! Setting up permissions...",
                            Toast.LENGTH_LONG
                        ).show()
                        startActivity(Intent(this@PairCodeActivity, PermissionsSetupActivity::class.java))
                        finish()
                    } else if (result.data.approvalStatus == "denied") {
                        isPolling = false
                        // Clears the id stored after verification so it is no longer kept on the
                        // client.
                        apiClient.deviceId = -1
                        // The views are looked up again because the locals from onCreate are not
                        // in scope here.
                        val tvError = findViewById<TextView>(R.id.tvError)
                        tvError.text = "Device was denied by admin. Please try again."
                        tvError.visibility = View.VISIBLE
                        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnVerify).isEnabled = true
                        findViewById<TextView>(R.id.tvStatus).visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the polling loop when the activity is destroyed.
        isPolling = false
    }
}
