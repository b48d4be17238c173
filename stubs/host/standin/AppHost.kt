// Stand-in for Android as the app's host (no device or emulator here): Robolectric starts the app
// as Android would, with the stand-in programmer plugged in and the stand-in report server
// running; it prints the status line and what the programmer received, and saves a screenshot.
// Run: mvn test -Dtest=AppHost [-Ddecoder=3] [-Drailcom=true]
package standin

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lorvenor.dcc.controller.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppHost {
    @Test
    fun run() {
        ReportServer.url
        DccProgrammer.decoder = DccProgrammer.Decoder(
            System.getProperty("decoder", "3").toInt(), System.getProperty("railcom", "true").toBoolean()
        )
        val intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(UsbManager.EXTRA_DEVICE, plugInProgrammer(hasPermission = true))
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            var status = ""
            runUntil { scenario.onActivity { status = it.binding.textViewAppState.text.toString() }; status.startsWith("App") }
            scenario.onActivity { activity ->
                println("Status line: $status")
                println("Programmer received: " + DccProgrammer.received.joinToString { p -> p.joinToString(" ") { "%02X".format(it) } })
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File("target/app.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screen saved to target/app.png")
            }
        }
    }
}
