package com.lorvenor.dcc.controller.network

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Network {
	/**
	 * Built once on first access; every later read shares the same client and Retrofit instance.
	 */
	val api: ServerApi by lazy {
		// The interceptor replaces any User-Agent header on every outgoing request.
		val client = OkHttpClient.Builder()
			.addInterceptor { chain ->
				val req = chain.request().newBuilder()
					.header("User-Agent", "DCC Controller 1.0")
					.build()
				chain.proceed(req)
			}.build()

		// The base URL ends with a slash, so relative paths like "get-token" resolve under
		// api/v0/.
		// The system property dcc.server.url points it at another server.
		Retrofit.Builder()
			.baseUrl(System.getProperty("dcc.server.url", "https://dcc-server.example/api/v0/"))
			.client(client)
			.addConverterFactory(GsonConverterFactory.create())
			.build()
			.create(ServerApi::class.java)
	}
}
