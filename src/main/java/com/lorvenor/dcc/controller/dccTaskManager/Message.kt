/*
 * Models the replies the device sends back as a sealed hierarchy, so a receiver can match on the
 * subtype. Most subtypes only carry fields, but RailCom splits its raw bytes into two channel
 * slots as it is built, decoding each slot with RailComDecoder.decodeIdValue.
 */
package com.lorvenor.dcc.controller.dccTaskManager

/**
 * Messages that come from the USBDCC back to the app.
 */
sealed class Message {

    object Unknown : Message()

    data class Ack(
        val currentMa: UShort,
        val currentDiffMa: Short,
        val startUs:  UShort,
        val endUs: UShort,
        val currentPreamblePol1Ma: UShort,
        val currentPreamblePol2Ma: UShort,
        val type: UByte
    ) : Message()

    data class BuildInfo(val product: UByte,  val majorVersion: UByte,  val minorVersion: UShort) : Message()

    data class RailCom(
        val respId: UShort,
        val bytesReceived: Int,
        val data: ByteArray,
        val error: ByteArray,
        val polarity: UIntArray
    ) : Message() {
        /**
         * Keeps only the first bytesReceived bytes; copyOfRange throws if that count is negative
         * or larger than data.
         */
        val rawData = data.copyOfRange(0, bytesReceived)
        /**
         * Slot 0 holds the first channel and slot 1 the second; a slot stays null when nothing was
         * decoded for it.
         */
        val channels = arrayOfNulls<RailComDecoder.IdValueResult>(2)

        init {
            // A one-byte reply goes to slot 1, and so does a two-byte reply that decodes to id 0;
            // a two-byte reply with id 3 goes to slot 0.
            if (bytesReceived in 1..2) {
                val hasValid = error.copyOfRange(0, bytesReceived).any { it == 0.toByte() }
                if (hasValid) {
                    val res = RailComDecoder.decodeIdValue(rawData)
                    // If we received 1 byte, then it was on channel 2.
                    if (bytesReceived == 1 || res.id == 0) {
                        channels[1] = res
                    } else {
                        channels[0] = res
                    }
                }
            } else if (bytesReceived > 2) {
                // Longer replies split at a fixed point: bytes 0 to 1 go to slot 0 and the rest go
                // to slot 1.
                if (error.copyOfRange(0, 2).any { it == 0.toByte() }) {
                    channels[0] = RailComDecoder.decodeIdValue(rawData.copyOfRange(0, 2))
                }
                if (error.copyOfRange(2, bytesReceived).any { it == 0.toByte() }) {
                    channels[1] = RailComDecoder.decodeIdValue(rawData.copyOfRange(2, bytesReceived))
                }
            }
        }
    }


    data class RespUid(val uid: ByteArray) : Message()

    data class LocoState(
        val id: Int,
        val speed: Short
    ) : Message()

    data class AccessoryState(
        val id: Int,
        val flag: Byte
    ) : Message()

}
