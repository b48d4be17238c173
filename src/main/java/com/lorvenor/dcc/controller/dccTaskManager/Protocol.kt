/*
 * Builds DCC packet bit streams, wraps them in little-endian USB command frames, and parses
 * little-endian response frames back into Message values. dccBytesToDccBits adds an XOR checksum
 * and returns its bits. usbCmdV1FromDccBits packs that bit array behind a bit count and a command
 * header. parseMessage reads a 2-byte tag and a 2-byte length, then the fields that tag selects.
 */
package com.lorvenor.dcc.controller.dccTaskManager

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Example: two input bytes become three with the checksum, giving 15 + 3 × 9 + 1 = 43 bits, or 48
 * with the long preamble.
 */
fun dccBytesToDccBits(bytes: ByteArray, longPreamble: Boolean = false): BooleanArray {
    // Compute XOR checksum
    var checksum: Byte = 0
    // XOR of all the bytes; an empty input gives a checksum of 0, so the packet is just that one
    // byte.
    for (b in bytes) checksum = (checksum.toInt() xor b.toInt()).toByte()

    // Append checksum
    val bytesWithXor = bytes.copyOf(bytes.size + 1)
    bytesWithXor[bytesWithXor.lastIndex] = checksum

    val bits = mutableListOf<Boolean>()

    // Preamble
    val preamble = if (longPreamble) 20 else 15
    repeat(preamble) { bits.add(true) }

    // Bytes
    for (b in bytesWithXor) {
        bits.add(false) // separator
        for (bit in 7 downTo 0) {
            val value =
                (b.toInt() ushr bit) and 1 == 1
            bits.add(value)
        }
    }

    // Final stop bit
    bits.add(true)

    return bits.toBooleanArray()
}

fun usbCmdV1FromDccBits(bits: BooleanArray, railCom: Boolean, ackTimeout: Int = 0): ByteArray {
    // Pack bits into bytes
    val nBits = bits.size
    // Two bytes hold the bit count and the bits are rounded up to whole bytes, so 43 bits give 6 +
    // 2 = 8. nBytes later also counts the command's extra fields, but never the 4-byte header.
    var nBytes = (nBits + 7) / 8 + 2
    val dccData = ByteArray(nBytes)
    // The bit count is stored as a 16-bit little-endian value, low byte first.
    dccData[0] = (nBits and 0xFF).toByte()
    dccData[1] = (nBits ushr 8).toByte()
    for (i in bits.indices) {
        val byteIndex = 2 + i / 8
        // Bits fill each byte from its most significant position down, matching the order
        // dccBytesToDccBits emits them.
        val bitIndex = 7 - (i % 8)
        if (bits[i]) dccData[byteIndex] =
            (dccData[byteIndex].toInt() or (1 shl bitIndex)).toByte()
    }

    // Command
    val dccCmd: Short
    // railCom takes precedence over ackTimeout, and each branch adds the size of the fields it
    // writes after the header below.
    if (railCom) {
        dccCmd = 114
        nBytes += 4
    } else if (ackTimeout > 0) {
        dccCmd = 97
        nBytes += 6
    } else {
        dccCmd = 99
    }

    // Layout: command, nBytes, optional fields, then dccData; with 43 bits and railCom this is 4 +
    // 4 + 8 = 16 bytes.
    val result = ByteBuffer.allocate(nBytes + 4)
        .order(ByteOrder.LITTLE_ENDIAN)
    result.putShort(dccCmd)
    result.putShort(nBytes.toShort())
    if (railCom) {
        result.putShort(0.toShort())
        result.putShort(464.toShort())
    } else if (ackTimeout > 0) {
        result.putShort(928.toShort())
        result.putShort(0.toShort())
        result.putShort(ackTimeout.toShort())
    }
    result.put(dccData)
    return result.array()
}

fun parseMessage(data: ByteArray): Message {
    // Any field read past the end of data throws BufferUnderflowException, so a truncated frame
    // becomes Message.Unknown rather than a partial message.
    return try {
        parseMessageFields(data)
    } catch (e: BufferUnderflowException) {
        Message.Unknown
    }
}

private fun parseMessageFields(data: ByteArray): Message {
    val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    // The tag is read as a 2-byte little-endian char, so the first byte of the frame is its low
    // byte.
    val tag = buf.char
    // skip the length field
    buf.short.toUShort()
    return when (tag) {
        'r' -> {
            val respId = buf.short.toUShort()
            val bytesReceived = buf.get().toUByte()
            val railComData = ByteArray(10).also { buf.get(it) }
            val railComErrors = ByteArray(10).also { buf.get(it) }
            // Two 32-bit values are read as signed and then reinterpreted as unsigned.
            val polarity = IntArray(2) { buf.int }.toUIntArray()
            Message.RailCom(respId, bytesReceived.toInt(), railComData, railComErrors, polarity)
        }

        'u' -> {
            val uid = ByteArray(12)
            buf.get(uid)
            Message.RespUid(uid)
        }

        'v' -> {
            val product = buf.get().toUByte()
            val majorVersion = buf.get().toUByte()
            val minorVersion = buf.short.toUShort()
            Message.BuildInfo(product, majorVersion, minorVersion)
        }

        '\u3161' -> {
            val currentMa = buf.short.toUShort()
            val currentDiffMa = buf.short
            val startUs = buf.short.toUShort()
            val endUs = buf.short.toUShort()
            val currentPreamblePol1Ma = buf.short.toUShort()
            val currentPreamblePol2Ma = buf.short.toUShort()
            val type = buf.get().toUByte()
            Message.Ack(currentMa, currentDiffMa, startUs, endUs, currentPreamblePol1Ma, currentPreamblePol2Ma, type)
        }

        else -> Message.Unknown
    }
}
