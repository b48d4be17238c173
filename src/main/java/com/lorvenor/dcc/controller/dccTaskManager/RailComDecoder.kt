/*
 * Decodes RailCom 4-of-8 bytes by looking up each received code in a reverse map from code to
 * table index. It then classifies a sequence of 1 to 6 decoded symbols as either an ACK/NACK
 * status or an ID/value pair. ACK1, ACK2 and NACK are compared with decoded symbols, while ACK_ANY
 * and ACK_NACK appear only as result statuses.
 */
package com.lorvenor.dcc.controller.dccTaskManager

object RailComDecoder {

    const val ACK1 = 0x40
    const val ACK2 = 0x41
    const val NACK = 0x45

    const val ACK_ANY = 0
    const val ACK_NACK = -1

    /**
     * All three fields null marks invalid input; a status result leaves id and value null, and an
     * ID/value result leaves status null.
     */
    data class IdValueResult(
        val id: Int?,          // null if invalid
        val value: UInt?,      // null if invalid
        val status: Int?       // ACK_ANY, ACK_NACK, NACK, or null if invalid
    )

    // RailCom 4-of-8 decode table
    private val RAILCOM_DECODE_TABLE = intArrayOf(
        0xAC, 0xAA, 0xA9, 0xA5, 0xA3, 0xA6, 0x9C, 0x9A, 0x99, 0x95, 0x93, 0x96, 0x8E, 0x8D, 0x8B,
        0xB1, 0xB2, 0xB4, 0xB8, 0x74, 0x72, 0x6C, 0x6A, 0x69, 0x65, 0x63, 0x66, 0x5C, 0x5A, 0x59,
        0x55, 0x53, 0x56, 0x4E, 0x4D, 0x4B, 0x47, 0x71, 0xE8, 0xE4, 0xE2, 0xD1, 0xC9, 0xC5, 0xD8,
        0xD4, 0xD2, 0xCA, 0xC6, 0xCC, 0x78, 0x17, 0x1B, 0x1D, 0x1E, 0x2E, 0x36, 0x3A, 0x27, 0x2B,
        0x2D, 0x35, 0x39, 0x33, 0x0F, 0xF0, 0xE1, 0xC3, 0x87, 0x3C
    )

    private val RAILCOM_DECODE_MAP = RAILCOM_DECODE_TABLE
        .mapIndexed { index, byte -> byte to index }
        .toMap()

    /**
     * Masks to 0..255 so negative signed bytes match the map keys; a code absent from the table
     * yields null.
     */
    private fun decode(b: Int): Int? = RAILCOM_DECODE_MAP[b and 0xFF]

    /**
     * Decodes 1 to 6 RailCom bytes into an ID/value pair or an ACK/NACK status.
     */
    fun decodeIdValue(data: ByteArray): IdValueResult {
        val length = data.size
        // Lengths outside 1..6 throw IllegalArgumentException instead of returning an invalid
        // result.
        require(length in 1..6) { "Data length must be 1 to 6 bytes" }

        val decodedList = data.map { decode(it.toInt()) }

        // Invalid if 5 bytes, or any byte is invalid
        if (decodedList.size == 5 || decodedList.any { it == null })
            return IdValueResult(null, null, null)

        // ACK / NACK
        if (decodedList.size == 1) {
            return when (decodedList[0]) {
                ACK1, ACK2 -> IdValueResult(null, null, ACK_ANY)
                NACK -> IdValueResult(null, null, NACK)
                else -> IdValueResult(null, null, null)
            }
        }

        // An ACK symbol followed by NACK is the only accepted two-symbol status pattern.
        if (decodedList.size == 2 &&
            (decodedList[0] == ACK1 || decodedList[0] == ACK2) &&
            decodedList[1] == NACK
        )
            return IdValueResult(null, null, ACK_NACK)

        // ACK or NACK symbols count only in the one- and two-symbol patterns above, so anywhere
        // else they make the data invalid.
        if (decodedList.any { it == ACK1 || it == ACK2 || it == NACK })
            return IdValueResult(null, null, null)

        // Valid ID/value
        val id = decodedList[0]!! ushr 2
        // The first symbol gives 4 ID bits and 2 value bits, and each later symbol gives 6 value
        // bits, so six symbols give 32 bits. Example: decoded 13 then 5 gives id 13 ushr 2 = 3 and
        // value (1 shl 6) or 5 = 69.
        var value = (decodedList[0]!! and 0x03).toUInt()
        for (b in decodedList.drop(1)) {
            value = (value shl 6) or (b!! and 0x3F).toUInt()
        }
        return IdValueResult(id, value, null)
    }
}
