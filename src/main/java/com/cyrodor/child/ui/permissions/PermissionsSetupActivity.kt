/*
 * Builds the list of call and notification permissions, asks only for those not yet granted, and
 * starts MonitoringService either at once or when the answer arrives. The dialog's result comes
 * back through onRequestPermissionsResult, matched by the request code.
 */
package com.cyrodor.child.ui.permissions

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyrodor.child.R
import com.cyrodor.child.services.MonitoringService

/**
 * Asks for the runtime permissions that CallReceiver and MonitoringService need and are still
 * missing, then starts monitoring once they are answered.
 */
class PermissionsSetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions_setup)

        val permissions = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.PROCESS_OUTGOING_CALLS
        )
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward, and asking for it on
        // older phones has no use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            startMonitoring()
        } else {
            requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Monitoring starts whichever permissions were granted or refused. Only the request code
        // is checked.
        if (requestCode == REQUEST_PERMISSIONS) startMonitoring()
    }

    private fun startMonitoring() {
        // The service calls startForeground in onCreate, which this kind of start requires.
        startForegroundService(Intent(this, MonitoringService::class.java))
        findViewById<TextView>(R.id.tvPermissionsStatus).text = "Monitoring is on."
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1
    }
}
