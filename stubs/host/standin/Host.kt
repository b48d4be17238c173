// Stand-in for the parts of Android's host that Robolectric leaves to its caller: plugging a USB
// device in and running the main thread's message loop.
package standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** Plugs the stand-in USB DCC programmer into Robolectric's UsbManager. */
fun plugInProgrammer(hasPermission: Boolean): UsbDevice {
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x1209, 0xDCC0, 2, 0, 0, "Stand-in", "USB DCC programmer", "1.0",
        arrayOf(), "0001", false, false, false, false, false
    ).build(android.hardware.usb.IUsbSerialReader.Default())
    val usbManager = ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(UsbManager::class.java)
    shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
    return device
}

/** Runs the main looper until [condition] holds, while the app's other threads work. */
fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
