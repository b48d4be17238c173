/*
 * Runs a small UsbBaseActivity subclass through three permission outcomes under Robolectric:
 * permission held when the device is attached, asked for and granted, and asked for and refused.
 * The subclass only records its callbacks. answer plays the system's reply by firing the
 * PendingIntent the activity created, so in the asked-for cases the activity must be set up before
 * answer runs.
 */
package com.lorvenor.dcc.controller

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.plugInProgrammer
import standin.runUntil

@RunWith(RobolectricTestRunner::class)
class UsbBaseActivityTest {
    class ProgrammerActivity : UsbBaseActivity() {
        var granted: UsbDevice? = null
        var denied = false

        /**
         * Accepts only vendor id 0x1209, the id plugInProgrammer gives its device, so that device
         * counts as a target.
         */
        override fun isTargetDevice(device: UsbDevice) = device.vendorId == 0x1209
        override fun onUsbPermissionGranted(device: UsbDevice) { granted = device }
        override fun onUsbPermissionDenied(device: UsbDevice?) { denied = true }
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The system's part: the user's answer, sent through the activity's PendingIntent. */
    private fun answer(device: UsbDevice, granted: Boolean) {
        val request = Intent("com.lorvenor.dcc.controller.USB_PERMISSION").setPackage(app.packageName)
        // FLAG_NO_CREATE only looks up an existing PendingIntent with this action, package and
        // request code 0, so the !! throws if the activity never asked for permission. The extras
        // sent carry the device and the user's answer.
        PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
    }

    @Test
    fun attachedDeviceWithPermissionIsGrantedAtOnce() {
        val device = plugInProgrammer(hasPermission = true)
        val intent = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        // No runUntil is needed here because permission is already held, so the grant is expected
        // to arrive during setup itself.
        val activity = Robolectric.buildActivity(ProgrammerActivity::class.java, intent).setup().get()
        assertEquals(device, activity.granted)
    }

    @Test
    fun deviceAlreadyAttachedIsAskedForAndGranted() {
        val device = plugInProgrammer(hasPermission = false)
        val activity = Robolectric.buildActivity(ProgrammerActivity::class.java).setup().get()
        assertNull(activity.granted)
        answer(device, granted = true)
        runUntil { activity.granted == device }
    }

    @Test
    fun refusedPermissionIsReported() {
        val device = plugInProgrammer(hasPermission = false)
        val activity = Robolectric.buildActivity(ProgrammerActivity::class.java).setup().get()
        answer(device, granted = false)
        runUntil { activity.denied }
        assertNull(activity.granted)
    }
}
