/*
 * Checks the DCC and USB byte formats in both directions: track framing and USB command packing,
 * then reply parsing, reassembly of split replies and RailCom decoding, and finally DccProtocol's
 * loco and accessory packets. Expectations are written as space-separated hex through the bytes
 * and hex helpers. The DccProtocol cases compare against dccBytesToDccBits of the expected bytes,
 * so a framing change shows up in the framing test rather than in every packet test.
 */
package com.lorvenor.dcc.controller.dccTaskManager

import com.lorvenor.dcc.controller.UsbService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    private fun bytes(hex: String) = hex.split(" ").map { it.toInt(16).toByte() }.toByteArray()
    private fun hex(data: ByteArray) = data.joinToString(" ") { "%02X".format(it) }

    @Test
    fun dccBitsHavePreambleSeparatorsChecksumAndStopBit() {
        val bits = dccBytesToDccBits(bytes("03 62"))
        // 43 = 15 preamble ones + 3 bytes at 9 bits each (a 0 separator, then 8 data bits) + 1
        // stop bit. The third byte is the checksum 03 XOR 62 = 61. The long preamble adds 5 more
        // ones, for 48.
        assertEquals(43, bits.size)
        assertTrue(bits.take(15).all { it })
        // 0 00000011 0 01100010 0 01100001 (XOR) 1
        val frame = bits.drop(15).joinToString("") { if (it) "1" else "0" }
        assertEquals("0000000110011000100011000011", frame)
        assertEquals(48, dccBytesToDccBits(bytes("03 62"), longPreamble = true).size)
    }

    @Test
    fun usbCommandPacksTheBitsAfterCommandLengthAndParameters() {
        val bits = dccBytesToDccBits(bytes("03 62"))
        // The header is a command letter ('c', 'r' or 'a') and the body length, both 2 bytes
        // little-endian. Every body ends with the bit count 2B 00 = 43 and 6 bytes of bits packed
        // most significant first. 'r' puts 4 parameter bytes first and 'a' 6, and the last two of
        // those 6 are 12000 = 0x2EE0 little-endian.
        assertEquals("63 00 08 00 2B 00 FF FE 03 31 18 60", hex(usbCmdV1FromDccBits(bits, false)))
        assertEquals("72 00 0C 00 00 00 D0 01 2B 00 FF FE 03 31 18 60", hex(usbCmdV1FromDccBits(bits, true, 12000)))
        assertEquals("61 00 0E 00 A0 03 00 00 E0 2E 2B 00 FF FE 03 31 18 60", hex(usbCmdV1FromDccBits(bits, false, 12000)))
    }

    @Test
    fun parseMessageReadsEachTag() {
        // In replies the length field includes the 4-byte header: 08 = 4 + 4. The ack's tag is the
        // two bytes 61 31, its current fields are little-endian with FE FF read as -2, and its
        // type is the byte at offset 16.
        assertEquals(Message.BuildInfo(1u, 2u, 3u), parseMessage(bytes("76 00 08 00 01 02 03 00")))
        val ack = parseMessage(bytes("61 31 11 00 05 00 FE FF 00 00 00 00 00 00 00 00 02")) as Message.Ack
        assertEquals(5.toUShort(), ack.currentMa)
        assertEquals((-2).toShort(), ack.currentDiffMa)
        assertEquals(2.toUByte(), ack.type)
        val uid = parseMessage(bytes("75 00 10 00 01 02 03 04 05 06 07 08 09 0A 0B 0C")) as Message.RespUid
        assertEquals("01 02 03 04 05 06 07 08 09 0A 0B 0C", hex(uid.uid))
        // channel 1: id 1 value 3; channel 2: id 0 value 42
        val railCom = parseMessage(
            bytes("72 00 23 00 05 00 04 A3 A5 AC C9 00 00 00 00 00 00" + " 00".repeat(10) + " 00".repeat(8))
        ) as Message.RailCom
        // 0x23 = 35 is the 4-byte header plus a 31-byte body. The count 04 limits decoding to A3
        // A5 AC C9, which are split between the two channels.
        assertEquals(RailComDecoder.IdValueResult(1, 3u, null), railCom.channels[0])
        assertEquals(RailComDecoder.IdValueResult(0, 42u, null), railCom.channels[1])
        assertSame(Message.Unknown, parseMessage(bytes("78 00 04 00")))
    }

    @Test
    fun parseMessageTooShortForItsTagIsUnknown() {
        // When the length field claims more bytes than are present, the result is Unknown rather
        // than an exception.
        assertSame(Message.Unknown, parseMessage(bytes("76 00 08 00 01")))
        assertSame(Message.Unknown, parseMessage(bytes("72 00 23 00 05 00 04 A3")))
    }

    @Test
    fun railComChannelsFollowTheBytesReceivedAndTheirErrors() {
        fun railCom(n: Int, data: String, error: String) =
            Message.RailCom(0u, n, bytes(data), bytes(error), UIntArray(2))
        // one byte is always channel 2, as is a 2-byte datagram with id 0
        assertEquals(RailComDecoder.ACK_ANY, railCom(1, "0F 00", "00 00").channels[1]?.status)
        assertEquals(RailComDecoder.IdValueResult(0, 42u, null), railCom(2, "AC C9", "00 00").channels[1])
        assertEquals(1, railCom(2, "A3 A5", "00 00").channels[0]?.id)
        // bytes with errors only are not decoded
        val errors = railCom(4, "A3 A5 AC C9", "01 01 01 01")
        assertNull(errors.channels[0])
        assertNull(errors.channels[1])
    }

    @Test
    fun assemblerJoinsSplitMessagesAndDropsABadLength() {
        val assembler = MessageAssembler()
        val v = bytes("76 00 08 00 01 02 03 00")
        // Five bytes are fewer than the 8 that the length field claims, so nothing is emitted yet.
        // The next feed finishes that message and then yields the whole copy that follows it.
        assertTrue(assembler.feed(v.copyOfRange(0, 5)).isEmpty())
        val out = assembler.feed(v.copyOfRange(5, 8) + v)
        assertEquals(listOf(hex(v), hex(v)), out.map(::hex))
        // a length below the header size clears what was buffered
        assertTrue(assembler.feed(bytes("76 00 02 00 01 02")).isEmpty())
        assertEquals(listOf(hex(v)), assembler.feed(v).map(::hex))
    }

    @Test
    fun railComDecoderDecodesDatagramsAcksAndRejectsInvalidInput() {
        assertEquals(RailComDecoder.IdValueResult(1, 3u, null), RailComDecoder.decodeIdValue(bytes("A3 A5")))
        assertEquals(RailComDecoder.ACK_ANY, RailComDecoder.decodeIdValue(bytes("F0")).status)
        assertEquals(RailComDecoder.NACK, RailComDecoder.decodeIdValue(bytes("3C")).status)
        assertEquals(RailComDecoder.ACK_NACK, RailComDecoder.decodeIdValue(bytes("0F 3C")).status)
        val invalid = RailComDecoder.IdValueResult(null, null, null)
        // A bad first byte, a bad second byte or five bytes all give a result whose three fields
        // are null. Seven bytes throw instead.
        assertEquals(invalid, RailComDecoder.decodeIdValue(bytes("00 A5")))
        assertEquals(invalid, RailComDecoder.decodeIdValue(bytes("A3 0F")))
        assertEquals(invalid, RailComDecoder.decodeIdValue(bytes("A3 A5 A5 A5 A5")))
        assertTrue(runCatching { RailComDecoder.decodeIdValue(ByteArray(7)) }.isFailure)
    }

    @Test
    fun dccPacketsForLocosAndAccessories() {
        fun packet(hex: String) = dccBytesToDccBits(bytes(hex))
        val loco = UsbService.LocoState(3, speed = 1)
        assertArrayEquals(packet("03 62"), DccProtocol.speedPacket(loco))
        assertArrayEquals(packet("03 61"), DccProtocol.speedPacket(loco.copy(speed = -1)))
        assertArrayEquals(packet("03 40"), DccProtocol.speedPacket(loco.copy(speed = 0, dir = 1)))
        // A negative address selects the two-byte form: 1000 = 0x3E8 gives C3 E8. Speed 28 gives
        // 0x7F, which is 0x60 with all five speed bits set.
        assertArrayEquals(packet("C3 E8 7F"), DccProtocol.speedPacket(loco.copy(address = -1000, speed = 28)))
        val buttons = List(9) { it == 0 || it == 1 || it == 5 || it == 8 }
        // With F0, F1, F5 and F8 on, 0x91 = 0x80 | 0x10 (F0) | 0x01 (F1), and 0xB9 = 0xB0 | 0x01
        // (F5) | 0x08 (F8).
        assertArrayEquals(packet("03 91"), DccProtocol.f0f4Packet(loco.copy(buttons = buttons)))
        assertArrayEquals(packet("03 B9"), DccProtocol.f5f8Packet(loco.copy(buttons = buttons)))
        // Accessories 1 and 5 differ only in the first byte (81, 82). The state shows only in the
        // lowest bit of the second byte (F9 or F8).
        assertArrayEquals(packet("81 F9"), DccProtocol.accessoryPacket(UsbService.AccessoryState(1, state = true)))
        assertArrayEquals(packet("82 F8"), DccProtocol.accessoryPacket(UsbService.AccessoryState(5, state = false)))
    }
}
