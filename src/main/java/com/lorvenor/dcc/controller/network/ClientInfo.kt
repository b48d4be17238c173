/*
 * Serializable bundle of the system, app and device records, built in one call by
 * ClientInfoFactory.
 */
package com.lorvenor.dcc.controller.network

import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    val sys: SystemInfo,
    val app: AppInfo,
    val dev: DeviceInfo
)
