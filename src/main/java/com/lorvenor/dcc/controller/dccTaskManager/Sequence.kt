/*
 * Drives decoder configuration through a SequenceContext and a DCC programmer. prepareConfigMode
 * stores the locomotive's address and RailCom flag in the context. pomReadWriteCv later uses them
 * to choose between RailCom operations-mode access and service-track access, so prepareConfigMode
 * must run first. readAddress takes the address from RailCom replies to a speed packet and
 * otherwise reads it from CVs on the service track. Service-track bytes are read bit by bit
 * through verify commands, and these paths set the context mode to SERVICE.
 */
package com.lorvenor.dcc.controller.dccTaskManager

import android.util.Log
import com.lorvenor.dcc.controller.UsbService

/**
 * Sekvence komunikace s dekodérem. Mohou obsahovat ASYNC (suspend) volání.
 */




suspend fun SequenceContext.prepareConfigMode(
    loco: UsbService.LocoState?
){
    // A null loco clears the address and turns RailCom off, which sends pomReadWriteCv down the
    // service-track path.
    this.address = loco?.address
    this.railCom = loco?.railCom ?: false
}

suspend fun SequenceContext.readAddress(
    loco: UsbService.LocoState?,
    onResult: (result: Int?, debugInfo: String) -> Unit
)
{
    var debugLog = StringBuilder()

    if(loco != null)
    {
        val speedPacketUsb = usbCmdV1FromDccBits(DccProtocol.speedPacket(loco), true)
        val result = arrayOfNulls<UInt>(2)

        // Sends up to 10 speed packets, each with a 1 s wait; the two address halves may come in
        // different replies, and result keeps them across attempts.
        for (attempt in 0..<10) {
            var resp = sendAndWait(speedPacketUsb, 1000L) { it is Message.RailCom }
            if(resp !is Message.RailCom)
            {
               debugLog.append("attempt=$attempt: No response from DCC-prog").appendLine()
            }
            else
            {
                val estimatedAddrCh1 = resp.channels[0]
                if (estimatedAddrCh1 != null) {

                    // A channel 0 item with id 1 gives the high byte and one with id 2 gives the
                    // low byte; other ids are ignored.
                    when (estimatedAddrCh1.id) {
                        1 -> result[0] = estimatedAddrCh1.value
                        2 -> result[1] = estimatedAddrCh1.value
                    }
                }


                if (result[0] != null && result[1] != null) {
                    var parsedAddr = ((result[0]!!.toInt() shl 8) or result[1]!!.toInt())
                    // The order of the cases matters, because 0x60xx would also pass the third
                    // test. For example 0x8003 gives -3, 0x6005 gives 5, 0x620A gives t1=2 and
                    // t0=10 and so 210, and 0x0003 gives 3.
                    parsedAddr = when {
                        // Nastavený nejvyšší bit: záporná hodnota z dolních 15 bitů
                        (parsedAddr and 0x8000) == 0x8000 -> -(parsedAddr and 0x7FFF)

                        // Kód 0110 0000 xxxx xxxx: bere se jen dolních 7 bitů
                        (parsedAddr and 0x7F00) == 0x6000 -> parsedAddr and 0x7F

                        // Kód 011z zzzz zzzz zzzz: adresa = horní část * 100 + dolní bajt
                        (parsedAddr and 0x6000) == 0x6000 -> {
                            val t1 = (parsedAddr and 0x1F00) ushr 8
                            val t0 = parsedAddr and 0xFF
                            (t1 * 100) + t0
                        }

                        // Kód 0zzz zzzz: normální adresa
                        else -> parsedAddr and 0x7F
                    }

                    onResult(parsedAddr, debugLog.toString())
                    return@readAddress
                }
            }
        }

    }

    // This part runs when loco is null or when 10 attempts gave no complete RailCom address. All
    // five ack packets are sent even after a hit, and one type 2 Ack is enough.
    var isZimoModeSupported = false

    for (i in 0..<5) {
        val resp = sendAndWait(DccProtocol.ackPacket, 1000L) { it is Message.Ack }

        if (resp is Message.Ack && resp.type.toInt() == 2) {
            isZimoModeSupported = true
        }
    }

    if (!isZimoModeSupported) {
        onResult(null, debugLog.toString())
        return
    }

    // Čtení adresy z CV v servisním režimu

    for(i in 0..<5)
    {
        send(DccProtocol.resetPacket)
    }
    // CV indexes are zero-based, so 28 reads CV29; each call costs eight bit-verify sequences.
    val cv29 = readCvInServiceMode(this,28, false)

    // When bit 7 of CV29 is set, the result is CV9 shifted left by 6 joined with the low 6 bits of
    // CV1; for example CV9=2 and CV1=5 give 133.
    val locoId = if ((cv29 and 0x80) == 0x80) {
        val cv1 = readCvInServiceMode(this,0, false)
        val cv9 = readCvInServiceMode(this,8, false)
        (cv9 shl 6) or (cv1 and 0x3F)
    } else {
        val cv19 = readCvInServiceMode(this,18, false) and 0x7F
        val cv20 = readCvInServiceMode(this,19, false)
        // For example CV20=2 and CV19=10 give 210; a zero result falls through to the long or the
        // short address.
        val byRange = (cv20 * 100) + cv19
        if (byRange != 0) {
            byRange
        } else if ((cv29 and 0x20) == 0x20) {
            // The long address is built from the low 6 bits of CV17 and all of CV18 and returned
            // negated, as the RailCom path does for a set top bit; CV17=0xC4 and CV18=0xD2 give
            // -1234.
            val cv17 = readCvInServiceMode(this,16, false)
            val cv18 = readCvInServiceMode(this,17, false)
            -((cv17 and 0x3F) shl 8 or cv18)
        } else {
            readCvInServiceMode(this,0, false)
        }
    }

    // The callback runs before the ten idle packets below are sent.
    onResult(locoId, debugLog.toString())
    for(i in 0..<10)
    {
        send(DccProtocol.idlePacket)
    }
}

/**
 * Writes a whole byte with 0111 11AA, where AA holds bits 8–9 of cvIndex, and returns true on the
 * first type 2 Ack. When no type 2 Ack arrives, there are 5 rounds of 20 one-second waits, so
 * giving up can take about 100 s.
 */
private suspend fun writeCvInServiceMode(
    context: SequenceContext,
    cvIndex: Int,
    value: UByte
): Boolean {
    var attempts = 5
    while (attempts > 0) {
        // 0111 11AA: zápis celého bajtu CV
        val t1: Int = 0x7c or ((cvIndex shr 8) and 0x03)
        val t2: Int = cvIndex and 0xff

        if (context.mode != SequenceContext.DecoderMode.SERVICE) {
            context.mode = SequenceContext.DecoderMode.SERVICE
        }

        val dccBytes = byteArrayOf( t1.toByte(),t2.toByte(), value.toByte() )
        val dccBits = dccBytesToDccBits(dccBytes, true)
        val usbCmdWriteCv = usbCmdV1FromDccBits(dccBits, false, 10000)

        for(i in 0..2)
        {
            context.send(DccProtocol.resetPacketLong)
        }
        for(i in 0..19)
        {
            val resp = context.sendAndWait(usbCmdWriteCv, 1000L) { it is Message.Ack }
            if ((resp as? Message.Ack)?.type?.toInt() == 2)
                return true
        }

        attempts--
    }
    return false // failed
}

/**
 * Builds the byte from bit 0 upward, so confirmed bits 0 and 3 give 0x09; a decoder that never
 * answers yields 0.
 */
private suspend fun readCvInServiceMode(
    context: SequenceContext,
    cvIndex: Int,
    checkBitResetStateFirst: Boolean
): Int {
    var result = 0
    for (i in 0..7) {
        val state = readCvBitInServiceMode(context, cvIndex, i, false)
        if (state) {
            result = result or (1 shl i)
        }
    }
    return result
}

/**
 * Verifies one bit with 0111 10AA and the data byte 111K DBBB, where K=0; bitNo must be 0–7, or it
 * spills into D and K.
 */
private suspend fun readCvBitInServiceMode(
    context: SequenceContext,
    cvIndex: Int,
    bitNo: Int,
    checkBitResetStateFirst: Boolean
): Boolean {
    var attempts = 5;
    while (attempts > 0) {
        // 0111 10AA: bitová manipulace s CV
        val t1: Int = 0x78 or ((cvIndex shr 8) and 0x03)
        val t2: Int = cvIndex and 0xFF
        // The two cycles try both bit values. With false, cycle 0 sets D=1 and an Ack returns
        // true, then cycle 1 sets D=0 and an Ack returns false; with true the order is reversed.
        // Either way the result equals the acknowledged D.
        for (checkValCycle in 0..1) {
            val checkBitVal = checkValCycle == 1
            // 111K DBBB: K=0 ověření, D = ověřovaná hodnota bitu
            var t3: Int = 0xe0 or bitNo

            if (checkBitResetStateFirst == checkBitVal) {
                t3 = t3 or 8
            }

            val dccBits = dccBytesToDccBits(byteArrayOf(t1.toByte(), t2.toByte(), t3.toByte()), true)
            for (i in 0..4) {
                context.send(DccProtocol.resetPacketLong)
            }

            val usbCmdReadCvBit = usbCmdV1FromDccBits(dccBits, false, 20000)

            // Only the first switch into service mode adds five short resets, and the recorded
            // mode makes later calls skip them.
            if (context.mode != SequenceContext.DecoderMode.SERVICE) {
                for(i in 0..4)
                {
                    context.send(DccProtocol.resetPacket)
                }
                context.mode = SequenceContext.DecoderMode.SERVICE
            }

            for (i in 0..6)
            {
                val resp = context.sendAndWait(usbCmdReadCvBit, 1000L) { it is Message.Ack }
                if ((resp as? Message.Ack)?.type?.toInt() == 2)  return (checkBitResetStateFirst == checkBitVal)
            }
        }

        attempts--;
    }
    // With no acknowledge in 5 rounds, the bit reads as 0.
    return false
}




suspend fun SequenceContext.pomReadWriteCv(
    index: Int,
    newValue: UByte?,
    onResult: (cvIndex: Int, value: UByte?, debugInfo : String) -> Unit
) {

    var debugLog = StringBuilder()
    if (address != null && railCom) {



        // 0xEC writes a byte and 0xE4 verifies or reads one; bits 8–9 of index fill the low two
        // bits, so index must stay below 1024.
        val instr = if(newValue != null)  0xEC else  0xE4

        val dccCmd =  DccProtocol.getAddressBytes(address!!) + // adresa
                        byteArrayOf(
                            (instr or (index ushr 8)).toByte(), // zbytek 2 bitové adresy
                            (index).toByte(), // byte
                            (newValue?.toByte() ?: 0) // index dat, pokud je s přiřazenou hodnotou (tedy ukládáme) tak data jinak dummy 0x00
                        )

        val usbCmdReadWriteCv = usbCmdV1FromDccBits(dccBytesToDccBits(dccCmd), true)

        for(i in 0..<5)
        {
            val resp = sendAndWait(usbCmdReadWriteCv, 1000L) { it is Message.RailCom }
            val rc = resp as? Message.RailCom

            if (rc == null) {
                Log.w("SEQ", "RailCom timeout nebo špatný typ")
                debugLog.append("attempt=$i: No response from DCC-prog").appendLine()
            } else {
                if(rc.channels[1] != null && ((rc.channels[1]?.id != null) || (rc.channels[1]?.value != null) || (rc.channels[1]?.status != null)))
                {
                    debugLog.append("attempt=$i: ${rc.channels[1]}").appendLine()
                }
                else
                {
                    debugLog.append("attempt=$i: ${rc.rawData.joinToString(" ") { "%02X".format(it) }}").appendLine()
                }

                // The first reply is only logged. A result needs a later reply whose channel 1
                // item has id 0 and a value, so at least two sends are required.
                if(i>0)
                {
                    if(rc.channels[1]?.id == 0 && rc.channels[1] != null)
                    {
                        val value = rc.channels[1]?.value?.toUByte()
                        if(value != null)
                        {
                            onResult(index, value, debugLog.toString())
                            return;
                        }
                    }
                }
            }
        }

        // A null value means that no attempt gave a usable RailCom reply.
        onResult(index, null, debugLog.toString())
        return;
    }

    // On the service-track path the write's return value is ignored. The reported value is always
    // what the next bitwise read finds, which is 0 if the decoder is silent.
    if ( newValue != null)
        writeCvInServiceMode(this,index, newValue)
    val value = readCvInServiceMode(this, index, false)

    onResult(index, value.toUByte() , debugLog.toString())
    return
}
