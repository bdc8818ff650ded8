package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

/**
 * The flags are Ints, 1 for set. Only a "blacklist" ruleType blocks calls.
 */
data class ContactRule(
    @SerializedName("phone_number") val phoneNumber: String,
    @SerializedName("rule_type") val ruleType: String,
    @SerializedName("block_incoming") val blockIncoming: Int,
    @SerializedName("block_outgoing") val blockOutgoing: Int,
    @SerializedName("is_active") val isActive: Int,
)
