// Stand-in for the USB DCC programmer, which these machines lack: the far end of the stand-in
// UsbSerialPort. It decodes the commands the app writes (as usbCmdV1FromDccBits builds them),
// keeps the DCC packets it received, and answers from the one decoder on its track, in the
// message layouts that parseMessage reads.
package standin

import com.lorvenor.dcc.controller.dccTaskManager.RailComDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object DccProgrammer {

    /** A decoder with 1024 CVs; its address is read from them as a real decoder does. */
    class Decoder(address: Int, val railCom: Boolean) {
        val cvs = IntArray(1024)

        init {
            cvs[0] = if (address in 1..127) address else 3
            if (address > 127) {
                cvs[16] = 0xC0 or (address shr 8)
                cvs[17] = address and 0xFF
                cvs[28] = 0x20
            }
        }

        val isLong get() = cvs[28] and 0x20 != 0
        val address get() = if (isLong) ((cvs[16] and 0x3F) shl 8) or cvs[17] else cvs[0]
    }

    /** The decoder on the track, or null for none; a run or a test sets it. */
    @Volatile
    var decoder: Decoder? = null

    /** The DCC packets received, checksum removed, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()

    @Volatile
    private var line = LinkedBlockingQueue<ByteArray>()
    private var broadcastHigh = true

    // The 4-of-8 line code, taken as the inverse of the app's RailComDecoder.
    private val symbols = IntArray(64)
    private var ackSymbol = 0

    init {
        for (b in 0..255) {
            val pair = RailComDecoder.decodeIdValue(byteArrayOf(b.toByte(), b.toByte()))
            val symbol = pair.id?.let { (it shl 2) or (pair.value!!.toInt() shr 6) } ?: 64
            if (symbol < 64) symbols[symbol] = b
            if (RailComDecoder.decodeIdValue(byteArrayOf(b.toByte())).status == RailComDecoder.ACK_ANY) ackSymbol = b
        }
    }

    /** A new connection: the answers to what is received from now on go to the queue returned. */
    fun connect() = LinkedBlockingQueue<ByteArray>().also { line = it }

    fun answer(line: LinkedBlockingQueue<ByteArray>, dest: ByteArray, timeoutMs: Int): Int {
        val next = line.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return 0
        next.copyInto(dest)
        return next.size
    }

    @Synchronized
    fun receive(data: ByteArray) {
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.remaining() >= 4) {
            val command = buf.short.toInt()
            val body = ByteArray(buf.short.toInt() and 0xFFFF).also { buf.get(it) }
            when (command) {
                'v'.code -> line.put(message('v', byteArrayOf(1, 1, 0, 0)))
                'c'.code -> packet(body, 0)
                'a'.code -> packet(body, 6)?.let { line.put(ack(acknowledges(it))) }
                'r'.code -> packet(body, 4)?.let { line.put(railCom(it)) }
            }
        }
    }

    /** Decodes the bit count and packed bits after [skip] parameter bytes; null on a bad checksum. */
    private fun packet(body: ByteArray, skip: Int): ByteArray? {
        val count = (body[skip].toInt() and 0xFF) or ((body[skip + 1].toInt() and 0xFF) shl 8)
        val bit = { i: Int -> (body[skip + 2 + i / 8].toInt() shr (7 - i % 8)) and 1 == 1 }
        var i = 0
        while (i < count && bit(i)) i++
        val bytes = mutableListOf<Byte>()
        while (i + 9 <= count && !bit(i)) {
            bytes += (1..8).fold(0) { b, k -> (b shl 1) or (if (bit(i + k)) 1 else 0) }.toByte()
            i += 9
        }
        if (bytes.size < 2 || bytes.fold(0) { x, b -> x xor b.toInt() } and 0xFF != 0) return null
        return bytes.dropLast(1).toByteArray().also { received += it }
    }

    /** Service mode: the decoder acknowledges a matching bit verify, a byte write, an ack request. */
    private fun acknowledges(p: ByteArray): Boolean {
        val d = decoder ?: return false
        val op = p[0].toInt() and 0xFF
        if (p.size != 3) return p.size == 2 && op == 0 && p[1].toInt() == 0x0F
        val cv = ((op and 0x03) shl 8) or (p[1].toInt() and 0xFF)
        val data = p[2].toInt() and 0xFF
        return when {
            op and 0xFC == 0x78 && data and 0xF0 == 0xE0 ->
                (d.cvs[cv] shr (data and 0x07)) and 1 == (data shr 3) and 1
            op and 0xFC == 0x7C -> { d.cvs[cv] = data; true }
            else -> false
        }
    }

    private fun ack(acknowledged: Boolean) =
        message('\u3161', ByteArray(13).also { it[12] = if (acknowledged) 2 else 1 })

    /** Channel 1: the address broadcast; channel 2: the reply of the decoder addressed. */
    private fun railCom(p: ByteArray): ByteArray {
        val data = mutableListOf<Int>()
        val d = decoder
        if (d != null && d.railCom) {
            val a = d.address
            data += if (broadcastHigh) datagram(1, if (d.isLong) 0x80 or (a shr 8) else 0) else datagram(2, a and 0xFF)
            broadcastHigh = !broadcastHigh
            val first = p[0].toInt() and 0xFF
            val long = first in 0xC0..0xE7
            val target = if (long) ((first and 0x3F) shl 8) or (p[1].toInt() and 0xFF) else first
            val i = if (long) 2 else 1
            if (target == a && long == d.isLong && first != 0 && p.size > i) {
                val instruction = p[i].toInt() and 0xFF
                if (instruction and 0xF0 == 0xE0 && p.size >= i + 3) {
                    val cv = ((instruction and 0x03) shl 8) or (p[i + 1].toInt() and 0xFF)
                    if (instruction and 0x0C == 0x0C) d.cvs[cv] = p[i + 2].toInt() and 0xFF
                    data += datagram(0, d.cvs[cv])
                } else {
                    data += ackSymbol
                }
            }
        }
        val body = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN)
        body.putShort(0).put(data.size.toByte())
        repeat(10) { body.put((data.getOrNull(it) ?: 0).toByte()) }
        repeat(10) { body.put(if (it < data.size) 0 else 1) }
        return message('r', body.array())
    }

    private fun datagram(id: Int, value: Int) = listOf(symbols[(id shl 2) or (value shr 6)], symbols[value and 0x3F])

    /** A reply: two tag bytes, the length including this 4-byte header, then the fields. */
    private fun message(tag: Char, fields: ByteArray): ByteArray =
        ByteBuffer.allocate(4 + fields.size).order(ByteOrder.LITTLE_ENDIAN)
            .putChar(tag).putShort((4 + fields.size).toShort()).put(fields).array()
}
