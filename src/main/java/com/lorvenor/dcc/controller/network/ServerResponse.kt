/*
 * Holds a server reply of three nullable text fields, each defaulting to null.
 */
package com.lorvenor.dcc.controller.network

data class ServerResponse(
	val result: String? = null,
	val latest: String? = null,
	val msg: String? = null            // повідомлення сервера
)
