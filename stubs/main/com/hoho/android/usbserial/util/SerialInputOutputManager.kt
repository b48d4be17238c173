// Stand-in for usb-serial-for-android's SerialInputOutputManager (the library is not served
// here): reads the port on its own thread and hands what arrives to the Listener.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import kotlin.concurrent.thread

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception?)
    }

    @Volatile
    private var running = false

    fun start() {
        running = true
        thread(name = "SerialInputOutputManager", isDaemon = true) {
            val buffer = ByteArray(4096)
            try {
                while (running) {
                    val n = port.read(buffer, 100)
                    if (n > 0 && running) listener.onNewData(buffer.copyOf(n))
                }
            } catch (e: Exception) {
                if (running) listener.onRunError(e)
            }
        }
    }

    fun stop() {
        running = false
    }
}
