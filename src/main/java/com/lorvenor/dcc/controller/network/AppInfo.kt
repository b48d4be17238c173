/*
 * Serializable record of the app's name, version, locale and GUID, filled in by ClientInfoFactory.
 */
package com.lorvenor.dcc.controller.network

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val name: String,
    val ver: String,
    val loc: String,
    val guid: String
)
