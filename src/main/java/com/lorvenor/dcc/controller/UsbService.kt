/*
 * Keeps one USB serial connection to a DCC programmer and the app's control state, and turns UI
 * calls into DCC packets. UI methods first update the state flows, then queue a sequence through
 * runSequence. Sequences run one after another under sequenceLock on a single-threaded scope; each
 * writes through sequenceContext and reads the replies that onNewData parses and emits into
 * responses. The connection opens on an attach or a permission broadcast and closes on a detach, a
 * read error or destroy, and each change updates the status text and the ongoing notification. A
 * build-info reply also sends a client report to the server and shows its answer as the status
 * text.
 */
package com.lorvenor.dcc.controller

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import com.lorvenor.dcc.controller.dccTaskManager.DccProtocol
import com.lorvenor.dcc.controller.dccTaskManager.Message
import com.lorvenor.dcc.controller.dccTaskManager.MessageAssembler
import com.lorvenor.dcc.controller.dccTaskManager.SequenceContext
import com.lorvenor.dcc.controller.dccTaskManager.parseMessage
import com.lorvenor.dcc.controller.network.ClientInfoFactory
import com.lorvenor.dcc.controller.network.Network
import com.lorvenor.dcc.controller.network.ServerClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import kotlin.math.absoluteValue

/**
 * Owns the USB DCC programmer and the control state every screen shows. Sequences of DCC
 * commands run one at a time, off the main thread, against one SequenceContext.
 */
class UsbService : Service(), SerialInputOutputManager.Listener {

    /**
     * Handed to each bound client, so it can call the service's methods and collect its flows
     * directly.
     */
    inner class UsbBinder : Binder() {
        val service: UsbService get() = this@UsbService
    }

    /** dir: -1 left, +1 right, 0 none yet; speed -1 is an e-stop; buttons hold F0..F8. */
    data class LocoState(
        val address: Int,
        val speed: Int = 0,
        val dir: Int = 0,
        val buttons: List<Boolean> = List(9) { false },
        val railCom: Boolean = false
    )

    /** state follows ButtonTableView, where an unchecked button reports true. */
    data class AccessoryState(val address: Int, val name: String? = null, val state: Boolean = true)

    /** locos and accessories are keyed by panel and by table row; a missing loco is no loco. */
    data class ControlState(
        val activePanel: Int = 0,
        val activeLoco: Int = 0,
        val locos: Map<Int, LocoState> = emptyMap(),
        val accessories: Map<Int, AccessoryState> = (0..5).associateWith { AccessoryState(it + 1) },
        val isSearching: Boolean = false,
        val isBusy: Boolean = false,
        val buildInfo: Message.BuildInfo? = null
    )

    /** progress is the percent of the last refresh done. */
    data class CvTable(val rows: List<CvRow>, val progress: Int = 0)

    /**
     * Changes made here go through update or updateAndGet, so changes from the main thread and
     * from sequences are not lost.
     */
    internal val _state = MutableStateFlow(ControlState())
    val state: StateFlow<ControlState> get() = _state
    private val _messages = MutableStateFlow("")
    val messages: StateFlow<String> get() = _messages
    /**
     * One row per CV index, from 0 until CV_COUNT, each starting with no value.
     */
    private val _cvTable = MutableStateFlow(CvTable(List(CV_COUNT) { CvRow(it) }))
    val cvTable: StateFlow<CvTable> get() = _cvTable

    /**
     * Holds up to 64 replies for a slow collector and drops the oldest beyond that; having no
     * replay, it keeps nothing that is emitted while no sequence collects.
     */
    private val responses = MutableSharedFlow<Message>(
        extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Writes go to whichever port is open at that moment, and while none is open the write is
     * skipped.
     */
    val sequenceContext = SequenceContext({ data -> port?.write(data, WRITE_TIMEOUT_MS) }, responses)

    /**
     * limitedParallelism(1) runs at most one of this scope's coroutines at a time on the IO pool,
     * and the SupervisorJob keeps one failing coroutine from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    /**
     * Parent of the sequences only, so cancelAllSequences stops them without touching the server
     * report, while scope.cancel() still reaches them through the parent job.
     */
    private val sequences = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Keeps sequences strictly one after another, even while one is suspended waiting for a reply.
     */
    private val sequenceLock = Mutex()
    private val assembler = MessageAssembler()
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var usbManager: UsbManager
    private var device: UsbDevice? = null
    /**
     * Read on sequence threads when writing, while open and close set it from the main thread.
     */
    @Volatile
    private var port: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val extra = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            when (intent.action) {
                // Only a granted answer opens the device; a denied one leaves the service
                // unconnected.
                ACTION_USB_PERMISSION ->
                    if (extra != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(extra)
                // A detach of any other USB device leaves the open connection alone.
                UsbManager.ACTION_USB_DEVICE_DETACHED ->
                    if (extra?.deviceName == device?.deviceName) close()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        usbManager = getSystemService(USB_SERVICE) as UsbManager
        val filter = IntentFilter(ACTION_USB_PERMISSION).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        // The receiver listens for the permission answer and for detaches while the service lives,
        // and onDestroy unregisters it.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.notification_usb_name)).build()
        )
        // Shows the not-connected status and notification before any device is found.
        setConnected(false)
        // Tries the first attached device, so a programmer plugged in before the service started
        // is picked up.
        onUsbAttached(null)
    }

    override fun onBind(intent: Intent?): IBinder = UsbBinder()

    override fun onDestroy() {
        // The port closes before the receiver is removed and the scope cancelled.
        close()
        unregisterReceiver(usbReceiver)
        // Cancels the report and every sequence, whether running or queued.
        scope.cancel()
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }

    /** Opens [device], or the first device attached when it is null, asking permission first. */
    fun onUsbAttached(device: UsbDevice?) {
        // If no device is given and none is attached, nothing happens.
        val target = device ?: usbManager.deviceList.values.firstOrNull() ?: return
        if (usbManager.hasPermission(target)) {
            open(target)
        } else {
            // The system adds its answer to this intent, so it must stay mutable.
            val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
            // The action, the package and request code 0 identify this PendingIntent, and the
            // receiver's permission branch handles the answer.
            usbManager.requestPermission(target, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    private fun open(device: UsbDevice) {
        // A device that no serial driver matches, or that cannot be opened, is ignored, and the
        // current connection stays open.
        val driver = UsbSerialProber.getDefaultProber().probeDevice(device) ?: return
        val connection = usbManager.openDevice(device) ?: return
        // The old connection is dropped only after the new one has opened.
        close()
        val opened = driver.ports[0].also { it.open(connection) }
        port = opened
        this.device = device
        // Starts the read loop, which calls onNewData and onRunError on its own thread.
        ioManager = SerialInputOutputManager(opened, this).also { it.start() }
        setConnected(true)
        // asks the programmer for its build info: tag 'v', no parameters
        runSequence { send(byteArrayOf('v'.code.toByte(), 0, 0, 0)) }
    }

    private fun close() {
        ioManager?.stop()
        ioManager = null
        port?.close()
        port = null
        // Only a change away from connected reports not connected, so repeated closes post nothing
        // new.
        if (device != null) {
            device = null
            setConnected(false)
        }
    }

    private fun setConnected(connected: Boolean) {
        val text = getString(if (connected) R.string.notification_usb_connected else R.string.notification_usb_not_connected)
        _messages.value = text
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notification_usb_name))
            .setContentText(text)
            .setOngoing(true)
            .build()
        // Uses the same ID each time, so the single ongoing notification is replaced rather than
        // added to.
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
    }

    override fun onNewData(data: ByteArray) {
        for (message in assembler.feed(data).map(::parseMessage)) {
            // Build info is stored before the reply is emitted, so a sequence that sees the reply
            // finds state.buildInfo already set.
            if (message is Message.BuildInfo) onBuildInfo(message)
            // Never suspends, because the buffer drops the oldest reply when it is full.
            responses.tryEmit(message)
        }
    }

    override fun onRunError(e: Exception?) {
        // Closing is posted to the main thread, where open and close otherwise run, instead of
        // running on the read-loop thread.
        mainHandler.post { close() }
    }

    private fun onBuildInfo(info: Message.BuildInfo) {
        _state.update { it.copy(buildInfo = info) }
        // Runs outside sequences, so cancelAllSequences does not stop the report.
        scope.launch {
            // The status becomes the server's msg, an empty string when the server sends none, or
            // the error text.
            _messages.value = try {
                val clientInfo = ClientInfoFactory.create(this@UsbService, guid("sys"), guid("app"), guid("dev"), state.value)
                ServerClient(Network.api).sendData(REPORT_ACTION, clientInfo).msg.orEmpty()
            } catch (e: Exception) {
                "Server not reachable: ${e.message}"
            }
        }
    }

    private fun guid(key: String): String {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Each key gets a random UUID on first use, stored under that key so later calls return
        // the same value.
        return prefs.getString(key, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(key, it).apply() }
    }

    private fun runSequence(sequence: suspend SequenceContext.() -> Unit) =
        scope.launch(sequences) { sequenceLock.withLock { openDeviceSequence(sequence, this@UsbService) } }

    /**
     * Cancels running and waiting sequences; new sequences can still be queued afterwards.
     */
    fun cancelAllSequences() = sequences.cancelChildren()

    fun setActivePanel(index: Int) {
        // Panels 0 to 2 hold locos and make their own loco active; any other panel keeps the
        // current active loco.
        _state.update { it.copy(activePanel = index, activeLoco = if (index in 0..2) index else it.activeLoco) }
    }

    fun selectLoco(address: Int?) = selectLoco(state.value.activeLoco, address)

    /**
     * A null address clears the panel; above 127 an address is long, which is kept negated. The
     * number the panel's loco already has, long or short, keeps that loco, so a redraw of the
     * address field changes nothing; a negated address still asks for a long loco.
     */
    fun selectLoco(panel: Int, address: Int?) {
        // For example, 128 becomes -128 and 127 stays 127, while a negative input stays negative.
        val addr = address?.let { if (it > 127) -it else it }
        _state.update { s ->
            when {
                addr == null -> s.copy(locos = s.locos - panel)
                // With loco -128 on the panel, input 128 (now -128) keeps it; with loco -5, input
                // 5 also keeps it, since -abs(5) is -5. With loco 5, input -5 replaces it with a
                // new long loco -5. An empty panel gets a new loco.
                s.locos[panel]?.address.let { it == addr || it == -addr.absoluteValue } -> s
                else -> s.copy(locos = s.locos + (panel to LocoState(addr)))
            }
        }
    }

    fun updateSpeed(speed: Int? = null, dir: Int? = null) {
        // A null argument keeps the current value, and nothing is sent when the active panel has
        // no loco.
        val loco = updateActiveLoco { it.copy(speed = speed ?: it.speed, dir = dir ?: it.dir) } ?: return
        sendToLoco(loco, DccProtocol.speedPacket(loco))
    }

    fun updateButton(index: Int, on: Boolean) {
        val loco = updateActiveLoco { it.copy(buttons = it.buttons.toMutableList().apply { set(index, on) }) } ?: return
        // F0 to F4 go in one packet and F5 to F8 in another, each built from the loco's whole
        // button list.
        sendToLoco(loco, if (index <= 4) DccProtocol.f0f4Packet(loco) else DccProtocol.f5f8Packet(loco))
    }

    /**
     * Returns the loco as stored, or null when the active panel has none; changed is set inside
     * the lambda because update may run it more than once.
     */
    private fun updateActiveLoco(change: (LocoState) -> LocoState): LocoState? {
        var changed: LocoState? = null
        _state.update { s ->
            val loco = s.locos[s.activeLoco]?.let(change) ?: return@update s
            changed = loco
            s.copy(locos = s.locos + (s.activeLoco to loco))
        }
        return changed
    }

    /** A decoded channel-2 reply shows that the loco answers over RailCom. */
    private fun sendToLoco(loco: LocoState, bits: BooleanArray) = runSequence {
        val reply = usbV1RequestFromDccBits(bits, railCom = true) as? Message.RailCom
        // Index 1 of channels is channel 2.
        if (reply?.channels?.get(1) != null) {
            // Marks every loco with that address, on any panel.
            _state.update { s ->
                s.copy(locos = s.locos.mapValues { (_, l) -> if (l.address == loco.address) l.copy(railCom = true) else l })
            }
        }
    }

    fun askAddress() {
        // Busy and searching are set before the sequence is queued, so screens show the search at
        // once.
        val s = _state.updateAndGet { it.copy(isSearching = true, isBusy = true) }
        // Picks the lowest address in 1..127 that no selected loco uses, such as 2 when a loco has
        // 1, and hands it to the search.
        val unused = (1..127).first { a -> s.locos.values.none { it.address == a } }
        runSequence {
            try {
                askAddress(this@UsbService, unused)
            } finally {
                // Cleared even when the search fails or is cancelled.
                _state.update { it.copy(isSearching = false) }
            }
        }
    }

    fun updateAccessoryState(index: Int, state: Boolean) {
        // getValue throws for an index with no accessory; the defaults use indexes 0 to 5.
        val s = _state.updateAndGet { s ->
            s.copy(accessories = s.accessories + (index to s.accessories.getValue(index).copy(state = state)))
        }
        // Builds the packet from the state just written, not from a later read.
        runSequence { usbV1RequestFromDccBits(DccProtocol.accessoryPacket(s.accessories.getValue(index))) }
    }

    fun updateAccessoryProp(index: Int, address: Int?, name: String?) {
        _state.update { s ->
            val old = s.accessories.getValue(index)
            // A null argument keeps the old value, so a name, once set, cannot be cleared here.
            s.copy(accessories = s.accessories + (index to old.copy(address = address ?: old.address, name = name ?: old.name)))
        }
    }

    /** POM when the active loco answers over RailCom, else service mode. */
    fun prepareConfigMode() {
        // The loco is read at the call, so the mode depends on the loco active at that moment.
        val loco = state.value.let { it.locos[it.activeLoco] }
        runSequence { prepareConfigModeSequence(loco) }
    }

    fun refreshAllBytes() = runSequence {
        // Each read passes the share done after it: index 9 gives 1000/1024 = 0, index 10 gives 1,
        // and the last index gives 100.
        for (index in 0 until CV_COUNT) requestByteFromDevice(this@UsbService, index, null, (index + 1) * 100 / CV_COUNT)
    }

    /** The row shows the new value as unconfirmed until it is written and read back. */
    fun onByteValueChangedByUser(index: Int, value: UByte) {
        val progress = updateRow(index, null) { it.copy(value = value, state = ByteRowState.UNCONFIRMED) }
        // Passes the value to write, whereas refreshAllBytes passes null and only reads.
        runSequence { requestByteFromDevice(this@UsbService, index, value, progress) }
    }

    fun onByteValueReceivedFromDevice(index: Int, value: UByte?, progress: Int, debugInfo: String?) {
        // A failed read keeps the row but marks it UNKNOWN.
        val state = if (value == null) ByteRowState.UNKNOWN else ByteRowState.VALID
        updateRow(index, progress) { CvRow(index, value, debugInfo, state) }
    }

    private fun updateRow(index: Int, progress: Int?, change: (CvRow) -> CvRow): Int =
        _cvTable.updateAndGet { t ->
            t.copy(rows = t.rows.toMutableList().apply { set(index, change(get(index))) }, progress = progress ?: t.progress)
        }.progress

    fun showToast(text: String) {
        // Posted to the main thread and skipped unless MyApp.isInForeground is true.
        mainHandler.post { if (MyApp.isInForeground) Toast.makeText(this, text, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        const val CV_COUNT = 1024
        private const val ACTION_USB_PERMISSION = "com.lorvenor.dcc.controller.USB_SERVICE_PERMISSION"
        private const val CHANNEL_ID = "usb"
        private const val NOTIFICATION_ID = 1
        private const val WRITE_TIMEOUT_MS = 1000
        /**
         * Holds the sys, app and dev identifiers that guid creates.
         */
        private const val PREFS_NAME = "client"
        private const val REPORT_ACTION = "client-info"
    }
}
