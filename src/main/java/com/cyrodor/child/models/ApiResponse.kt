package com.cyrodor.child.models

/**
 * The server's envelope. success is false, with a message to show, when the request failed.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val message: String? = null,
    val data: T? = null,
)
