package com.lorvenor.dcc.controller.network

/**
 * The token that get-token issues for the next request.
 */
data class TokenResponse(
	val token: String
)
