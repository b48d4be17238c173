/*
 * Records whether a CvRow's byte is unknown, valid or still unconfirmed.
 */
package com.lorvenor.dcc.controller

enum class ByteRowState {
    UNKNOWN,
    VALID,
    UNCONFIRMED
}
