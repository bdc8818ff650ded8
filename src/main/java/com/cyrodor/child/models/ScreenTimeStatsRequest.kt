/*
 * Body of the screen-time report posted to devices/{deviceId}/screen-time. Gson writes each field
 * under its SerializedName key, and date under its own name.
 */
package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

data class ScreenTimeStatsRequest(
    @SerializedName("device_id") val deviceId: Int,
    val date: String,
    @SerializedName("total_screen_time_minutes") val totalScreenTimeMinutes: Int,
    @SerializedName("total_unlocks") val totalUnlocks: Int,
    @SerializedName("first_unlock_at") val firstUnlockAt: String?,
    @SerializedName("last_lock_at") val lastLockAt: String?,
    @SerializedName("longest_session_minutes") val longestSessionMinutes: Int,
    @SerializedName("average_session_minutes") val averageSessionMinutes: Int,
)
