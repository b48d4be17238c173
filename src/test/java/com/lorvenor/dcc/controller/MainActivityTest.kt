/*
 * Robolectric tests that launch MainActivity with DccProgrammer and ReportServer from the standin
 * package, then drive the UI. They check the bound UsbService's state, the packets DccProgrammer
 * received, the texts shown and the notifications. Each test starts through start, which waits
 * until the activity is ready and, when a device is given, until its build info has arrived. setUp
 * gives each test a decoder at address 3 that answers over RailCom, and tests that need another
 * decoder replace it before start.
 */
package com.lorvenor.dcc.controller

import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.DccProgrammer
import standin.ReportServer
import standin.keepStartedService
import standin.plugInProgrammer
import standin.runUntil

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Fetched through the scenario each time, so after recreate it returns the new instance.
     */
    private val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario.onActivity { current = it }
            return current!!
        }
    /**
     * Throws a NullPointerException when the activity has not bound the service yet.
     */
    private val service get() = activity.usbService!!
    private val loco get() = service.state.value.let { it.locos[it.activeLoco] }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun click(id: Int) = view<View>(id).performClick()
    /**
     * Masks each byte to 0..255 before comparing, so 0xB1, held as the signed byte -79, matches
     * 0xB1 here; a packet matches only if it equals the given bytes exactly.
     */
    private fun sent(vararg packet: Int) =
        runUntil { DccProgrammer.received.any { p -> p.map { it.toInt() and 0xFF } == packet.toList() } }

    @Before
    fun setUp() {
        ReportServer.url
        DccProgrammer.decoder = DccProgrammer.Decoder(3, railCom = true)
        // Packets from earlier tests cannot satisfy sent.
        DccProgrammer.received.clear()
    }

    @After
    fun tearDown() = scenario.close()

    /** Launches the app as Android does, from the launcher or from a USB attach. */
    private fun start(device: UsbDevice? = plugInProgrammer(hasPermission = true)) {
        val intent = Intent(app, MainActivity::class.java)
        // Without a device, the activity starts as it would from the launcher, with no attach
        // action.
        if (device != null) intent.setAction(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        scenario = ActivityScenario.launch(intent)
        runUntil { activity.isReady }
        // The build info answers the request that open sends, so once it arrives the connection is
        // in use.
        if (device != null) runUntil { service.state.value.buildInfo != null }
    }

    private fun selectAddress(address: Int) {
        view<EditText>(R.id.editTextNumberDecimalAddr).setText(address.toString())
        runUntil { loco?.address == address }
    }

    private fun fling(target: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        // The fling is drawn at mid height, so the motion is purely horizontal and
        // VerticalSeekBar's detector takes it as sideways.
        val y = target.height / 2f
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0))
        // DOWN, MOVE and UP come 10 ms apart, which gives the detector a fast horizontal movement.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0))
    }

    @Test
    fun startShowsTheOperationScreenWithTheServiceBound() {
        start(device = null)
        val menu = view<BottomNavigationView>(R.id.bottomNav).menu
        // Three loco panels and the accessory panel, in this order.
        assertEquals(listOf("Loco 1", "Loco 2", "Loco 3", "Accessory"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        assertEquals("⚙️", text(R.id.buttonSettings))
        assertEquals("DCC programmer not connected", text(R.id.textViewAppState))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("operation")!!.isVisible)
    }

    @Test
    fun attachIntentConnectsTheProgrammer() {
        start()
        // Uses the latest notification, since setConnected replaces it on each change.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("DCC programmer connected", shadowOf(notification).contentText)
    }

    @Test
    fun aDeviceWithoutPermissionIsOpenedOnceTheUserGrantsIt() {
        val device = plugInProgrammer(hasPermission = false)
        // The activity starts without a device, yet the service finds the plugged-in device itself
        // and asks for permission.
        start(device = null)
        assertEquals("DCC programmer not connected", text(R.id.textViewAppState))
        // the system's part: grant and answer through the service's PendingIntent
        app.getSystemService(UsbManager::class.java)!!.grantPermission(device)
        val request = Intent("com.lorvenor.dcc.controller.USB_SERVICE_PERMISSION").setPackage(app.packageName)
        // FLAG_NO_CREATE returns the PendingIntent the service made, matched by action, package
        // and request code 0, and !! fails the test if there is none; send fills in the device and
        // the grant as the system's answer would.
        PendingIntent.getBroadcast(app, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        runUntil { service.state.value.buildInfo != null }
    }

    @Test
    fun detachClosesTheProgrammer() {
        val device = plugInProgrammer(hasPermission = true)
        start(device)
        // The detach names the same device, which the receiver compares with the open one.
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        runUntil { text(R.id.textViewAppState) == "DCC programmer not connected" }
    }

    @Test
    fun reportReachesTheServerAndItsAnswerTheStatusLine() {
        start()
        // The server's answer to the report that the build info triggers.
        runUntil { text(R.id.textViewAppState) == "App 1.0 is up to date" }
        // One stored identifier each for sys, app and dev.
        assertEquals(3, app.getSharedPreferences("client", 0).all.size)
    }

    @Test
    fun navigationSelectsThePanelAndItsLoco() {
        start()
        selectAddress(7)
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_loco_2
        // Panel 2 has no loco yet, so its address field is empty, and going back to panel 1 shows
        // 7 again.
        runUntil { service.state.value.activePanel == 1 && text(R.id.editTextNumberDecimalAddr) == "" }
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_loco_1
        runUntil { text(R.id.editTextNumberDecimalAddr) == "7" }
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_accessory
        runUntil { view<View>(R.id.containerOperation).visibility == View.VISIBLE }
        view<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_loco_3
        // Keeps the service alive across recreate, so the new activity binds the same service.
        keepStartedService(UsbService::class.java)
        scenario.recreate()
        runUntil { activity.isReady }
        assertEquals(R.id.nav_loco_3, view<BottomNavigationView>(R.id.bottomNav).selectedItemId)
    }

    @Test
    fun addressButtonsSelectShortAndLongAddresses() {
        start()
        click(R.id.buttonAddrInc)
        // Incrementing on an empty panel selects address 1, and decrementing from 1 clears the
        // panel.
        runUntil { loco?.address == 1 }
        click(R.id.buttonAddrDec)
        runUntil { loco == null && text(R.id.editTextNumberDecimalAddr) == "" }
        selectAddress(127)
        click(R.id.buttonAddrInc)
        // 127 plus one is a long address, stored negated as -128 but shown as 128.
        runUntil { loco?.address == -128 && text(R.id.editTextNumberDecimalAddr) == "128" }
        // a long address typed in is taken when the field loses focus
        val field = view<EditText>(R.id.editTextNumberDecimalAddr)
        field.requestFocus()
        field.setText("1000")
        // Losing focus commits the typed value, and 1000 is above 127, so it is stored as -1000.
        field.clearFocus()
        runUntil { loco?.address == -1000 }
    }

    @Test
    fun drivingSendsSpeedAndDirectionPacketsAndFindsRailCom() {
        start()
        selectAddress(3)
        click(R.id.buttonSpeedUp)
        sent(0x03, 0x62)
        assertEquals(1, loco?.speed)
        // The RailCom answer to the speed packet marks the loco, and the picture then gets a
        // foreground.
        runUntil { loco?.railCom == true && view<View>(R.id.imageView).foreground != null }
        click(R.id.buttonStop)
        sent(0x03, 0x61)
        // A leftward fling on the slider counts as a left swipe, so the direction becomes -1 and
        // the left button is checked.
        fling(view(R.id.verticalSlider), 60f, 0f)
        runUntil { loco?.dir == -1 }
        assertTrue(view<com.google.android.material.button.MaterialButton>(R.id.buttonLeft).isChecked)
    }

    @Test
    fun functionButtonsSendTheirPackets() {
        start()
        selectAddress(3)
        click(R.id.buttonF0)
        sent(0x03, 0x90)
        click(R.id.buttonF5)
        sent(0x03, 0xB1)
        // F0 and F5 are on and the others still off.
        assertEquals(listOf(true, false, false, false, false, true), loco?.buttons?.take(6))
    }

    @Test
    fun retrieveReadsTheAddressOverRailCom() {
        DccProgrammer.decoder = DccProgrammer.Decoder(5, railCom = true)
        start()
        click(R.id.buttonAddrRetrieve)
        runUntil { !service.state.value.isSearching && text(R.id.editTextNumberDecimalAddr) == "5" }
    }

    @Test
    fun retrieveFallsBackToServiceModeAndTellsALongAddress() {
        // This decoder has no RailCom, so the retrieve falls back to service mode and reads these
        // CV values.
        DccProgrammer.decoder = DccProgrammer.Decoder(3, railCom = false).apply {
            cvs[16] = 0xC0
            cvs[17] = 100
            cvs[28] = 0x20
        }
        start()
        click(R.id.buttonAddrRetrieve)
        runUntil { !service.state.value.isSearching && text(R.id.editTextNumberDecimalAddr) == "100" }
        assertEquals("Long address 100", ShadowToast.getTextOfLatestToast())
        // The long address is stored negated.
        assertEquals(-100, loco?.address)
    }

    @Test
    fun retrieveWithoutADecoderSaysSo() {
        // With no decoder, the retrieve finds nothing and clears the loco selected before.
        DccProgrammer.decoder = null
        start()
        selectAddress(4)
        click(R.id.buttonAddrRetrieve)
        runUntil { !service.state.value.isSearching }
        assertNull(loco)
        assertEquals("No decoder detected", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun swipingThePictureCyclesTheLocosAndTheAccessoryPanel() {
        start()
        val image = view<View>(R.id.imageView)
        fling(image, 200f, 20f)
        runUntil { view<BottomNavigationView>(R.id.bottomNav).selectedItemId == R.id.nav_loco_2 && service.state.value.activeLoco == 1 }
        // it is 0 and then 1, so the panels reached are 2 and 3.
        repeat(2) { fling(image, 200f, 20f); runUntil { service.state.value.activePanel == it + 2 } }
        runUntil { view<View>(R.id.containerOperation).visibility == View.VISIBLE }
        // On the accessory panel the loco controls are hidden while the picture stays.
        assertEquals(View.GONE, view<View>(R.id.locoLayout).visibility)
        assertEquals(View.VISIBLE, image.visibility)
        // One more fling leaves the accessory panel for a loco panel, and a left-to-right fling
        // then returns to the accessory panel.
        fling(image, 200f, 20f)
        runUntil { view<View>(R.id.locoLayout).visibility == View.VISIBLE }
        fling(image, 20f, 200f)
        runUntil { view<View>(R.id.containerOperation).visibility == View.VISIBLE }
    }

    @Test
    fun accessoryTableSwitchesEditsAndShowsTheModelAgain() {
        start()
        val table = { view<FrameLayout>(R.id.accessoryLayout).getChildAt(0) as ButtonTableView }
        // Child 0 of the table is not a row, so row index maps to child index + 1.
        fun row(index: Int) = table().getChildAt(index + 1) as LinearLayout
        row(0).getChildAt(0).performClick()
        sent(0x81, 0xF8)
        // The click is expected to raise the second accessory's address from its default 2 to 3,
        // as asserted below.
        row(1).getChildAt(4).performClick()
        row(1).getChildAt(0).performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Searches the dialog's view tree depth first and returns its first EditText.
        fun editText(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
        editText(dialog.window!!.decorView)!!.setText("Yard")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(UsbService.AccessoryState(3, "Yard", true), service.state.value.accessories[1])
        keepStartedService(UsbService::class.java)
        scenario.recreate()
        // After recreate, the table again shows address 3 and the name held in the service's
        // state.
        runUntil { activity.isReady && table().getEditText(1) == "3" }
        assertEquals("Yard", (row(1).getChildAt(0) as TextView).text.toString())
    }

    /** Types a CV's new value in hex and waits until it is written and read back. */
    private fun editCv(index: Int, hex: String, value: Int) {
        val field = view<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(index)!!.itemView.findViewById<EditText>(R.id.editHex)!!
        field.setText(hex)
        // Done commits the edit, which writes the value and then reads it back.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        runUntil { service.cvTable.value.rows[index].let { it.state == ByteRowState.VALID && it.value?.toInt() == value } }
        // The decoder itself now holds the value.
        assertEquals(value, DccProgrammer.decoder!!.cvs[index])
    }

    @Test
    fun settingsReadAndWriteCvsInServiceMode() {
        DccProgrammer.decoder = DccProgrammer.Decoder(3, railCom = false)
        start()
        click(R.id.buttonSettings)
        runUntil { activity.supportFragmentManager.findFragmentByTag("cvTable")!!.isVisible }
        val valid = ContextCompat.getColor(app, R.color.byte_state_valid)
        // The service-mode label shows the valid colour, since this decoder has no RailCom.
        assertEquals(valid, view<TextView>(R.id.textViewServiceMode).currentTextColor)
        editCv(2, "2A", 42)
        runUntil { view<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(2)!!.itemView.findViewById<EditText>(R.id.editDec)!!.text.toString() == "42" }
    }

    @Test
    fun settingsRefreshAllAndWriteOverRailComAndLeavingCancels() {
        DccProgrammer.decoder!!.cvs[9] = 0x5A
        start()
        selectAddress(3)
        click(R.id.buttonSpeedUp)
        // A speed packet goes first, so the loco is known to answer over RailCom and the settings
        // use POM.
        runUntil { loco?.railCom == true }
        click(R.id.buttonSettings)
        runUntil { view<TextView>(R.id.textViewPom).currentTextColor == ContextCompat.getColor(app, R.color.byte_state_valid) }
        click(R.id.buttonRefreshAll)
        // A refresh reads all 1024 CVs, which is why the limit is longer.
        runUntil(60_000) { service.cvTable.value.progress == 100 }
        val rows = service.cvTable.value.rows
        assertTrue(rows.all { it.state == ByteRowState.VALID })
        // Row 0 reads 3 and row 9 reads the value set above.
        assertEquals(listOf(3, 0x5A), listOf(rows[0], rows[9]).map { it.value?.toInt() })
        editCv(1, "7F", 0x7F)
        // leaving the settings cancels a refresh under way
        click(R.id.buttonRefreshAll)
        // Waits until the second refresh is partway through.
        runUntil { service.cvTable.value.progress in 1..99 }
        activity.onBackPressedDispatcher.onBackPressed()
        runUntil { view<View>(R.id.bottomNav).visibility == View.VISIBLE }
        // Lets the read in progress finish before progress is sampled.
        Thread.sleep(100)
        val stopped = service.cvTable.value.progress
        Thread.sleep(300)
        // Progress has not moved, so leaving the settings cancelled the refresh.
        assertEquals(stopped, service.cvTable.value.progress)
    }

    @Test
    fun backAsksBeforeExitingAndStopsTheService() {
        start()
        activity.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        runUntil { activity.isFinishing }
        // Confirming the dialog stops UsbService.
        assertEquals(UsbService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
