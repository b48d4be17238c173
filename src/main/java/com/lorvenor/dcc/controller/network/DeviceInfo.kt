/*
 * Holds a kotlinx-serializable record in which every field except uid may be null.
 */
package com.lorvenor.dcc.controller.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfo (
	val prod: Int?,
	val majorVersion: Int?,
	val minorVersion: Int?,
	val date: String?,
	val commit: String?,
	val uid: String
)
