package com.lorvenor.dcc.controller.network

/**
 * Sent to get-token; the app token identifies the app, not the user.
 */
data class TokenRequest(
	val appToken: String
)
