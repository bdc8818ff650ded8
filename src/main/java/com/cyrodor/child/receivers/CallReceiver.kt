/*
 * Decides whether to end a phone call by checking rules stored as JSON in the cyrodor_monitor
 * shared preferences. onReceive sends outgoing-call broadcasts to handleOutgoingCall, which asks
 * shouldBlockOutgoing, and sends ringing phone-state broadcasts to handleIncomingCall. Either path
 * calls endCall when a rule matches. The rules come in two lists: call_restrictions, which are not
 * tied to a number, and contact_rules, which are matched against the normalized number. General
 * restrictions are checked before contact rules, and if one list fails to parse, the error is
 * logged and the other list is still checked.
 */
package com.cyrodor.child.receivers

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.util.Log

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cyrodor.child.models.CallRestriction
import com.cyrodor.child.models.ContactRule

class CallReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "CallReceiver"
    }

    /**
     * Outgoing-call broadcasts return right after they are handled. Any other action falls through
     * to the phone-state check and is ignored unless it carries EXTRA_STATE.
     */
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: action=${intent.action}")

        if (intent.action == Intent.ACTION_NEW_OUTGOING_CALL) {
            val outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER)
            Log.d(TAG, "Outgoing call detected to: $outgoingNumber")
            
            if (outgoingNumber != null) {
                handleOutgoingCall(context, outgoingNumber)
            } else if (isGeneralRestrictionActive(context, isIncoming = false)) {
                Log.d(TAG, "Blocking outgoing call (no number, general restriction active)")
                endCall(context)
                // Setting resultData to null on this ordered broadcast stops the system from
                // placing the outgoing call, and this happens alongside the endCall attempt.
                resultData = null
            }
            return
        }

        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        Log.d(TAG, "Phone state changed: $state")

        // Only RINGING is acted on; OFFHOOK and IDLE states are logged and then ignored.
        if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            // From Android 9 an app holding READ_CALL_LOG gets this broadcast twice, once without
            // the number extra; only the copy that carries the extra is judged.
            if (!intent.hasExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                context.checkSelfPermission(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
            ) return
            val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            Log.d(TAG, "Ringing detected, incoming number: $incomingNumber")
            // The number can still be null here, for example before Android 9 or without
            // READ_CALL_LOG. A null number never reaches contact rules and counts as unknown for
            // block_unknown.
            handleIncomingCall(context, incomingNumber)
        }
    }

    /**
     * Checks stop at the first match, so endCall runs at most once per broadcast. For example, an
     * active block_all_incoming ends the call before contact rules are read.
     */
    private fun handleIncomingCall(context: Context, number: String?) {
        val prefs = context.getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE)
        val gson = Gson()

        // 1. Check general call restrictions
        val restrictionsJson = prefs.getString("call_restrictions", "[]")
        Log.d(TAG, "call_restrictions JSON: $restrictionsJson")
        try {
            val restrictions: List<CallRestriction> = gson.fromJson(
                restrictionsJson,
                object : TypeToken<List<CallRestriction>>() {}.type
            )
            restrictions.forEach { r ->
                Log.d(TAG, "Checking restriction: type=${r.restrictionType}, isActive=${r.isActive}")
                if (r.isActive == 1) {
                    if (r.restrictionType == "block_all_incoming") {
                        Log.d(TAG, "BLOCKING incoming call - block_all_incoming is active")
                        endCall(context)
                        // forEach is inline, so this return leaves handleIncomingCall itself, and
                        // the contact rules below are skipped.
                        return
                    }
                    // block_unknown matches when the broadcast delivered no number or an empty one.
                    if (r.restrictionType == "block_unknown" && number.isNullOrEmpty()) {
                        Log.d(TAG, "BLOCKING incoming call - block_unknown active and number is empty")
                        endCall(context)
                        return
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing call_restrictions", e)
        }

        // 2. Check contact rules (blacklist)
        if (number != null) {
            try {
                val rulesJson = prefs.getString("contact_rules", "[]")
                Log.d(TAG, "contact_rules JSON: $rulesJson")
                val rules: List<ContactRule> = gson.fromJson(
                    rulesJson,
                    object : TypeToken<List<ContactRule>>() {}.type
                )
                // Keeps only digits and plus signs, so "+1 (555) 010-9999" becomes "+15550109999";
                // stored numbers are stripped the same way before they are compared.
                val normalizedNumber = number.replace(Regex("[^0-9+]"), "")
                // find returns only the first rule with an equal number. If that first entry is
                // inactive, not a blacklist, or lacks blockIncoming, later entries for the same
                // number are never checked.
                val matchingRule = rules.find { 
                    it.phoneNumber.replace(Regex("[^0-9+]"), "") == normalizedNumber 
                }

                if (matchingRule != null && matchingRule.isActive == 1 && 
                    matchingRule.ruleType == "blacklist" && matchingRule.blockIncoming == 1) {
                    Log.d(TAG, "BLOCKING incoming call from $number - blacklisted contact")
                    endCall(context)
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing contact_rules", e)
            }
        }
        // Reached when no rule matched, or when both lists failed to parse.
        Log.d(TAG, "Allowing incoming call from $number")
    }

    private fun handleOutgoingCall(context: Context, number: String) {
        val shouldBlock = shouldBlockOutgoing(context, number)
        if (shouldBlock) {
            Log.d(TAG, "BLOCKING outgoing call to $number")
            endCall(context)
            resultData = null
        } else {
            Log.d(TAG, "Allowing outgoing call to $number")
        }
    }

    /**
     * Follows the same order as the incoming check but looks only at block_all_outgoing and
     * blockOutgoing; block_unknown plays no part here, because the outgoing number is known.
     */
    private fun shouldBlockOutgoing(context: Context, number: String): Boolean {
        val prefs = context.getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE)
        val gson = Gson()

        // 1. Check general call restrictions
        try {
            val restrictionsJson = prefs.getString("call_restrictions", "[]")
            val restrictions: List<CallRestriction> = gson.fromJson(
                restrictionsJson,
                object : TypeToken<List<CallRestriction>>() {}.type
            )
            // Any single active block_all_outgoing entry blocks the call, whatever its position in
            // the list.
            if (restrictions.any { it.isActive == 1 && it.restrictionType == "block_all_outgoing" }) {
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing call_restrictions for outgoing", e)
        }

        // 2. Check contact rules (blacklist)
        try {
            val rulesJson = prefs.getString("contact_rules", "[]")
            val rules: List<ContactRule> = gson.fromJson(
                rulesJson,
                object : TypeToken<List<ContactRule>>() {}.type
            )
            val normalizedNumber = number.replace(Regex("[^0-9+]"), "")
            val matchingRule = rules.find { 
                it.phoneNumber.replace(Regex("[^0-9+]"), "") == normalizedNumber 
            }

            // The rule must be an active blacklist entry with blockOutgoing set to 1; a matching
            // entry of any other type lets the call through.
            if (matchingRule != null && matchingRule.isActive == 1 && 
                matchingRule.ruleType == "blacklist" && matchingRule.blockOutgoing == 1) {
                return true
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing contact_rules for outgoing", e)
        }

        return false
    }

    /**
     * Builds the restriction type from the direction. In this file it is only called with
     * isIncoming false. A parse failure returns false, so the call is allowed.
     */
    private fun isGeneralRestrictionActive(context: Context, isIncoming: Boolean): Boolean {
        val prefs = context.getSharedPreferences("cyrodor_monitor", Context.MODE_PRIVATE)
        val targetType = if (isIncoming) "block_all_incoming" else "block_all_outgoing"
        return try {
            val json = prefs.getString("call_restrictions", "[]")
            val restrictions: List<CallRestriction> = Gson().fromJson(
                json,
                object : TypeToken<List<CallRestriction>>() {}.type
            )
            restrictions.any { it.isActive == 1 && it.restrictionType == targetType }
        } catch (e: Exception) {
            Log.e(TAG, "Error checking general restriction", e)
            false
        }
    }

    /**
     * Every failure is logged and swallowed, so a call that could not be ended simply continues
     * and the caller is not told.
     */
    private fun endCall(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                // On API 28 and later, TelecomManager.endCall needs the ANSWER_PHONE_CALLS
                // permission; without it a SecurityException is thrown and caught by the outer
                // handler.
                val result = telecomManager.endCall()
                Log.d(TAG, "endCall() result: $result")
            } else {
                try {
                    // Reflection-based approach for versions before API 28
                    val tm = Class.forName("android.telephony.TelephonyManager")
                    val tmObj = context.getSystemService(Context.TELEPHONY_SERVICE)
                    val getITelephonyMethod = tm.getDeclaredMethod("getITelephony")
                    getITelephonyMethod.isAccessible = true
                    val iTelephony = getITelephonyMethod.invoke(tmObj)
                    val endCallMethod = iTelephony.javaClass.getDeclaredMethod("endCall")
                    endCallMethod.invoke(iTelephony)
                    Log.d(TAG, "endCall() via reflection succeeded")
                } catch (e: Exception) {
                    Log.e(TAG, "endCall() via reflection failed", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to end call", e)
        }
    }
}
