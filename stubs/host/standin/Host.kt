// Stand-in for the parts of Android's host that Robolectric leaves to its caller: plugging a USB
// device in and running the main thread's message loop.
package standin

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.IBinder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Plugs the stand-in USB DCC programmer into Robolectric's UsbManager. */
fun plugInProgrammer(hasPermission: Boolean): UsbDevice {
    val device = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x1209, 0xDCC0, 2, 0, 0, "Stand-in", "USB DCC programmer", "1.0",
        arrayOf(), "0001", false, false, false, false, false
    ).build(android.hardware.usb.IUsbSerialReader.Default())
    val usbManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(UsbManager::class.java)
    shadowOf(usbManager).addOrUpdateUsbDevice(device, hasPermission)
    return device
}

/** Robolectric only records startService: a binding of the host's keeps the started service alive. */
fun keepStartedService(service: Class<out Service>) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    context.bindService(Intent(context, service), object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}
        override fun onServiceDisconnected(name: ComponentName?) {}
    }, Context.BIND_AUTO_CREATE)
}

/** Runs the main looper until [condition] holds, while the app's other threads work. */
fun runUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}
