// Stand-in for usb-serial-for-android (com.hoho.android.usbserial), which no registry here
// serves: only the members UsbService calls. Every device probes as the stand-in USB DCC
// programmer (standin.DccProgrammer), whose end of the line this port is.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import standin.DccProgrammer
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver = UsbSerialDriver(device)

    companion object {
        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}

class UsbSerialDriver(val device: UsbDevice) {
    val ports = listOf(UsbSerialPort())
}

class UsbSerialPort {
    @Volatile
    private var line: LinkedBlockingQueue<ByteArray>? = null

    fun open(connection: UsbDeviceConnection) {
        if (line != null) throw IOException("Already open")
        line = DccProgrammer.connect()
    }

    fun write(src: ByteArray, timeout: Int) {
        if (line == null) throw IOException("Port not open")
        DccProgrammer.receive(src)
    }

    /** Waits up to [timeout] ms for the programmer's next answer; returns the bytes copied. */
    fun read(dest: ByteArray, timeout: Int): Int {
        return DccProgrammer.answer(line ?: throw IOException("Port not open"), dest, timeout)
    }

    fun close() {
        line = null
    }
}
