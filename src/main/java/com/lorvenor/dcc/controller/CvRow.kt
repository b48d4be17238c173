/*
 * Holds one indexed row with an optional byte, debug text and a state, compared by value.
 */
package com.lorvenor.dcc.controller

data class CvRow(
    val index: Int,
    val value: UByte? = null,
    val debugInfo: String? = null,
    val state: ByteRowState = ByteRowState.UNKNOWN
)
