package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

/**
 * restrictionType is "block_all_incoming", "block_all_outgoing" or "block_unknown"; isActive is an
 * Int flag, 1 for active.
 */
data class CallRestriction(
    @SerializedName("restriction_type") val restrictionType: String,
    @SerializedName("is_active") val isActive: Int,
)
