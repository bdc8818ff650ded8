/*
 * Describes one web filter rule as Gson reads it; the category and block message may be absent,
 * and isActive defaults to 1.
 */
package com.cyrodor.child.models

import com.google.gson.annotations.SerializedName

data class WebFilterRule(
    val id: Int,
    @SerializedName("rule_type") val ruleType: String,
    val value: String,
    val category: String? = null,
    @SerializedName("is_active") val isActive: Int = 1,
    @SerializedName("custom_block_message") val customBlockMessage: String? = null,
)
