/*
 * Holds a system's name, major/minor numbers, arch, loc and guid.
 */
package com.lorvenor.dcc.controller.network

import kotlinx.serialization.Serializable

/**
 * Decoding needs all six fields, since none has a default or is nullable.
 */
@Serializable
data class SystemInfo(
    val name: String,
    val major: Int,
    val minor: Int,
    val arch: String,
    val loc: String,
    val guid: String
)
