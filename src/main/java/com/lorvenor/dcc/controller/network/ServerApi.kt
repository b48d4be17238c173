/*
 * Declares two Retrofit suspend POST calls that return decoded responses.
 */
package com.lorvenor.dcc.controller.network

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

interface ServerApi {
	@POST("get-token")
	suspend fun getToken(@Body request: TokenRequest): TokenResponse

	/**
	 * The action string fills the whole relative path, so it chooses the endpoint.
	 */
	@POST("{action}")
	suspend fun sendJson(@Path("action") action: String, @Body request: Any): ServerResponse
}
