package com.lorvenor.dcc.controller.dccTaskManager

/**
 * Bytes left over from one feed are kept and joined with the next, so a message split across calls
 * comes out whole.
 */
class MessageAssembler {
    private val buffer = mutableListOf<Byte>()

    companion object {
        const val HEADER_SIZE = 4
    }

    /* Adds incoming data and returns all complete messages. */
    fun feed(data: ByteArray): List<ByteArray> {
        buffer.addAll(data.toList())
        return extractMessages()
    }

    private fun extractMessages(): List<ByteArray> {
        val messages = mutableListOf<ByteArray>()
        while (buffer.size >= HEADER_SIZE) {
            // length is bytes 2..3 (unsigned 16-bit, little endian)
            val length = (buffer[2].toInt() and 0xFF) or ((buffer[3].toInt() and 0xFF) shl 8)
            if (length < HEADER_SIZE) {
                // a message cannot be shorter than its header; drop the buffered bytes
                buffer.clear()
                break
            }
            if (buffer.size < length) break // wait for more data

            // The length counts the header itself, e.g. bytes 2..3 of 0x10 0x00 give a 16-byte
            // message including its 4 header bytes.
            val message = buffer.take(length).toByteArray()
            repeat(length) { buffer.removeAt(0) } // remove consumed bytes
            messages.add(message)
        }
        return messages
    }
}
