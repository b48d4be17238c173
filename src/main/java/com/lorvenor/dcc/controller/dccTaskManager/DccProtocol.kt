package com.lorvenor.dcc.controller.dccTaskManager

import com.lorvenor.dcc.controller.UsbService
import kotlin.experimental.or

/**
 * The collection of basic DCC packets used by the app.
 * 
 */
object DccProtocol {

    /**
     * The ack packet.
     */
    val ackPacket = usbCmdV1FromDccBits(dccBytesToDccBits(
        byteArrayOf(0x00, 0x0F)
    ), false, 12000)

    /**
     * The reset packet.
     */
    val resetPacket = usbCmdV1FromDccBits(dccBytesToDccBits(
        byteArrayOf(0x00, 0x00)
    ), false)

    /**
     * The long reset packet.
     */
    val resetPacketLong = usbCmdV1FromDccBits(dccBytesToDccBits(
        byteArrayOf(0x00, 0x00)
        ,
        true
    ), false)


    /**
     * The idle packet.
     */
    val idlePacket = usbCmdV1FromDccBits(dccBytesToDccBits(
        byteArrayOf(0xFF.toByte(), 0x00)
    ), false)

    /**
     * Returns the DCC byte for the function buttons F0 through F4.
     */
    private fun getF0f4Byte(buttons: List<Boolean>): Byte {
        // 0x80 is the prefix for this instruction, and F1 to F4 fill bits 0 to 3. The buttons list
        // needs at least 5 entries.
        var b = 0x80.toByte()
        for (i in 1..4) {
            if (buttons[i]) {
                b = b or (1 shl (i - 1)).toByte()
            }
        }
        // F0 is encoded in bit 4.
        if (buttons[0]) {
            b = b or 0x10.toByte()
        }
        return b
    }


    /**
     * Returns the DCC byte for the function buttons F5 through F8.
     */
    private fun getF5f8Byte(buttons: List<Boolean>): Byte {
        // 0xB0 is the prefix for F5 to F8, which fill bits 0 to 3. The buttons list needs at least
        // 9 entries.
        var b = 0xB0.toByte()
        for (i in 5..8) {
            if (buttons[i]) {
                b = b or (1 shl (i - 5)).toByte()
            }
        }
        return b
    }

    /**
     * Returns the DCC speed byte for the given speed (-1 == e-stop).
     *  [dir] is optional: 1=reverse, anything else=forward. See S9.2.1 - 14 speed step control
     */
    private fun getSpeedByte(speed: Int, dir: Int = 0): Byte {
        // Shifts the step up by 3 and moves its low bit into bit 4. For speed 2, s = 5 and b =
        // 0x12; forward then adds 0x60, giving 0x72.
        val s = (speed + 0x03) and 0x1F
        var b = ((s and 1) shl 4) or (s ushr 1)
        when (speed) {
            -1 -> b = 1 // Estop
            0 -> b = 0  // Stop
        }
        // Speed instruction with the direction bit (0x20) set for forward
        b = b + (if (dir == 1) 0x40 else 0x60)
        return b.toByte()
    }

    /**
     * get address bytes
     *
     * a non-negative address gives 1 byte (short address), a negative one
     * gives 2 bytes for the long address -address
     */
    fun getAddressBytes(address: Int):ByteArray {

    // Long address 1000 (passed as -1000) gives 0xC3, 0xE8, and only 14 bits are kept. A short
    // address keeps only its low 8 bits.
    return (
            if (address >= 0)
                byteArrayOf(address.toByte())
            else
                byteArrayOf(
                    (0xC0 or ((-address shr 8) and 0x3F)).toByte(),
                    (-address).toByte()
                )
            )
    }

    /**
     * Returns the DCC speed packet for the given locomotive state.
     */
    fun speedPacket(loco: UsbService.LocoState):BooleanArray {

        val b = getSpeedByte(loco.speed,loco.dir)

        val x = dccBytesToDccBits(
            getAddressBytes(loco.address) + b)

        return x
    }

    /**
     * Returns the DCC F0-F4 packet for the given locomotive state.
     */
    fun f0f4Packet(loco: UsbService.LocoState):BooleanArray {
        val b = getF0f4Byte(loco.buttons)

        return dccBytesToDccBits(
            getAddressBytes(loco.address) + b )
    }

    /**
     * Returns the DCC F5-F8 packet for the given locomotive state.
     */
    fun f5f8Packet(loco: UsbService.LocoState):BooleanArray {
        val b = getF5f8Byte(loco.buttons)

        return dccBytesToDccBits(
            getAddressBytes(loco.address) + b)
    }


    /**
     * accessory packet.
     */
    fun accessoryPacket(accy: UsbService.AccessoryState):BooleanArray {

        // Address 1 becomes 4, then 0x704 once bits 8 to 10 are flipped. That gives byte1 0x81 and
        // byte2 0xF8, or 0xF9 when state is true.
        val dccAddress = (accy.address + 3) xor 0x700
        // the high address bits are sent inverted

        val byte1 = (0x80 or (0x3F and (dccAddress shr 2))).toByte()

        // Bits 8 to 10 go to bits 4 to 6, the low two bits go to bits 1 and 2, and the state goes
        // to bit 0.
        val byte2 = (0x88 or (0x70 and (dccAddress shr 4)) or (0x06 and (dccAddress shl 1)) or (if (accy.state) 1 else 0)).toByte()

        return dccBytesToDccBits(
            byteArrayOf(
                byte1,
                byte2
            )
        )
    }

}
