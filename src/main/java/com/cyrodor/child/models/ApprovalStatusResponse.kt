package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

/**
 * approvalStatus is "pending", "approved" or "denied".
 */
data class ApprovalStatusResponse(
    @SerializedName("is_approved")
    val isApproved: Boolean,

    @SerializedName("approval_status")
    val approvalStatus: String,
)
