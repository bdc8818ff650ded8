/*
 * Data of a successful pair-code answer: the id the server gave the phone.
 */
package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

data class VerifyPairCodeResponse(
    @SerializedName("device_id")
    val deviceId: Int,
)
