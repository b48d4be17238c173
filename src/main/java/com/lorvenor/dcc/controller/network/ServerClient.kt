package com.lorvenor.dcc.controller.network

class ServerClient(private val api: ServerApi) {

	private val appToken = "..."

	/**
	 * Each call fetches a fresh token first, so one send makes two requests; either failing
	 * throws.
	 */
	suspend fun sendData(action: String, json: Any): ServerResponse {
		// 1. отримуємо токен
		val tokenResponse = api.getToken(TokenRequest(appToken))

		// 2. готуємо JSON до відправки
		val finalJson = addToken(json, tokenResponse.token)

		// 3. відправляємо
		return api.sendJson(action, finalJson)
	}

	private fun addToken(json: Any, token: String): Any {
		// Поки що повертаємо без змін
		return json
	}
}
