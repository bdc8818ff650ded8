/*
 * Holds the pair code together with the device name, model, Android version and app version, which
 * Gson writes under the snake_case keys.
 */
package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

data class VerifyPairCodeRequest(
    @SerializedName("pair_code")
    val pairCode: String,

    @SerializedName("device_name")
    val deviceName: String,

    @SerializedName("device_model")
    val deviceModel: String,

    @SerializedName("android_version")
    val androidVersion: String,

    @SerializedName("app_version")
    val appVersion: String,
)
