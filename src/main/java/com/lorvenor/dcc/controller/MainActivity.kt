/*
 * Hosts the app's single screen: it binds to UsbService while started and exposes the binder and a
 * connected flag to fragments through UsbServiceProvider. It swaps between an operation fragment
 * and the CV table fragment in one container. The splash screen stays up until the first
 * connection has read the service state and selected the matching bottom-nav panel. A USB attach
 * intent that launches the activity is held in deviceAttached and handed over on connect. Opening
 * the CV table goes through the back stack, and each back stack change switches the service
 * between config mode and normal operation.
 */
package com.lorvenor.dcc.controller

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Rect
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.size
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lorvenor.dcc.controller.databinding.ActivityMainBinding

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private const val REQUEST_NEARBY_PERMISSIONS = 1001


class MainActivity : AppCompatActivity(), UsbServiceProvider {
    /**
     * Holds the device from the launching attach intent until the service connects, and is cleared
     * once delivered.
     */
    private var deviceAttached: UsbDevice? = null
    /**
     * Fragments wait on this flag before touching usbService, so it is set true only after
     * usbService has been assigned.
     */
    private val _serviceConnected = MutableStateFlow(false)

    override val serviceConnected: StateFlow<Boolean> get() = _serviceConnected
    override var usbService: UsbService? = null

    /**
     * The collection started on each connect, kept so that a reconnect or disconnect can cancel it
     * and no two collectors run at once.
     */
    private var collectionJob: Job? = null

    lateinit var binding: ActivityMainBinding

    var isReady = false  // has ServiceConnection connected the first time?

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Assigned before the flag flips, so collectors waiting on serviceConnected see a
            // non-null service.
            usbService = (service as UsbService.UsbBinder).service
            _serviceConnected.value = true
            usbService?.let { s ->
                deviceAttached?.let {
                    // Delivered once and cleared, so a later reconnect does not attach the same
                    // device again.
                    s.onUsbAttached(it)
                    deviceAttached = null
                }
            }
            // restart collection on every (re)connect
            collectionJob?.cancel()
            collectionJob = lifecycleScope.launch {
                repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // a) Logs-Flow weiter beobachten
                    launch {
                        // Each message from the service replaces the status text; this runs in its
                        // own coroutine so that the endless collect does not block the state read
                        // below.
                        usbService?.messages?.collect { msg ->
                            binding.textViewAppState.text = msg
                        }
                    }
                    // b) Einmal das State-StateFlow lesen
                    usbService?.state?.value?.let { snap ->
                        selectPanel(snap.activePanel)
                        // Releases the splash screen, whose keep condition checks !isReady; if the
                        // service or its state is null, the splash waits for a later connect.
                        isReady = true
                    }
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the flag makes fragments wait again, and cancelling the job stops writes
            // from the lost service.
            _serviceConnected.value = false
            collectionJob?.cancel()
            collectionJob = null
            usbService = null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        when (intent.action) {
            // When the activity already exists, a new attach intent arrives here; the device goes
            // straight to a bound service and is not stored when no service is bound.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                }
                // If the service is already running, this will trigger the auto-open for the new device.
                usbService?.onUsbAttached(device)
            }
        }
    }

    /**
     * Binding here and unbinding in onStop ties the connection to the visible period;
     * BIND_AUTO_CREATE creates the service if startService has not done so yet.
     */
    override fun onStart() {
        super.onStart()
        val intent = Intent(this, UsbService::class.java)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        unbindService(connection)
        super.onStop()
    }

    /**
     * On a touch down outside the focused EditText, hides the keyboard unless the touch lands on
     * another EditText, so moving between fields keeps it open. The event is always passed on, so
     * the touched view still receives it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val v = currentFocus  // das View, das aktuell den Fokus hält
            if (v is EditText) {
                // Prüfe, ob der Touch-Punkt außerhalb des EditText-Bereichs liegt
                val outRect = Rect()
                v.getGlobalVisibleRect(outRect)
                // Raw coordinates are screen-based, matching the global rectangle from
                // getGlobalVisibleRect.
                if (!outRect.contains(ev.rawX.toInt(), ev.rawY.toInt())) {
                    // Finde das View unter dem Finger
                    val root = binding.root
                    val viewUnderTouch = findViewAtPoint(root, ev.rawX.toInt(), ev.rawY.toInt())

                    // Wenn nicht auf EditText geklickt wurde, Tastatur schließen
                    if (viewUnderTouch !is EditText) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Depth-first search that returns the first visible descendant, in child index order, whose
     * on-screen rectangle contains the point, else the view itself if it contains it. If a button
     * at index 0 and an EditText at index 1 both cover the point, the button is returned.
     */
    private fun findViewAtPoint(root: View, x: Int, y: Int): View? {
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                if (child.visibility == View.VISIBLE) {
                    val result = findViewAtPoint(child, x, y)
                    if (result != null) return result
                }
            }
        }
        // Reached only when no child contains the point; a view with no visible area yields an
        // empty rectangle and returns null.
        val rect = Rect()
        root.getGlobalVisibleRect(rect)
        return if (rect.contains(x, y)) root else null
    }

    private fun hideSystemUI() {
        supportActionBar?.hide()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val ctrl = WindowInsetsControllerCompat(window, window.decorView)
            ctrl.hide(WindowInsetsCompat.Type.systemBars())
            ctrl.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // API < 30 Fallback: Use decorView SystemUIVisibility
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    )
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 1) Splash installieren: hält Fenster bis isReady = true
        val splash = installSplashScreen()
        // The splash is installed before super.onCreate, as the splash screen library requires.
        super.onCreate(savedInstanceState)

        // Splash anzeigen bis isReady = true
        isReady = false
        // The condition is checked before each frame, so the first content frame waits until
        // onServiceConnected sets isReady.
        splash.setKeepOnScreenCondition { !isReady }

        // initialize default theme to dark mode
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)

        // On recreation the fragment manager restores both fragments itself, so adding them again
        // would put duplicates in the container.
        if (savedInstanceState == null) {
            val cvFragment = CvTableFragment()
            // Both fragments share containerMain, and only the operation fragment is shown at
            // first; the settings button later swaps them by hide and show.
            supportFragmentManager.beginTransaction()
                .add(R.id.containerMain, cvFragment, "cvTable")
                .add(R.id.containerMain, OperationFragment(), "operation")
                .hide(cvFragment)
                .commit()
        }

        // check if we were called by an USB device attach intent
        when (intent?.action) {
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                // Kept until onServiceConnected passes it to the service.
                deviceAttached = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent!!.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent!!.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                }
            }
        }

        // keep app content out of the recents screenshot
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false)

        // Back: leave settings first, otherwise ask before exiting the app
        onBackPressedDispatcher.addCallback(this) {
            // A non-empty back stack means the CV table is open, since the settings button adds an
            // entry when opening it; popping returns to the operation fragment.
            if (supportFragmentManager.backStackEntryCount > 0) {
                supportFragmentManager.popBackStack()
                return@addCallback
            }

            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle(R.string.dialog_exit_title)
                .setMessage(R.string.dialog_exit_message)
                .setPositiveButton(R.string.dialog_exit_confirm) { _, _ ->
                    // Service stoppen
                    stopService(Intent(this@MainActivity, UsbService::class.java))

                    // Below API 33, remove the task from recents before exiting.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
                        am.appTasks.firstOrNull()?.setExcludeFromRecents(true)
                    }
                    // Finishes this activity together with those below it in the task that share
                    // its affinity.
                    finishAffinity()                          // kompletter App-Exit
                }
                .setNegativeButton(R.string.dialog_exit_cancel, null)
                .show()
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Pads the root by the system bar insets, and at the bottom by the larger of the bar and
        // keyboard insets; with a 48 px bar and an 800 px keyboard the bottom padding is 800,
        // which keeps the content above the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.main
        ) { v, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

            v.updatePadding(
                left = systemInsets.left,
                top = systemInsets.top,
                right = systemInsets.right,
                bottom = maxOf(systemInsets.bottom, imeInsets.bottom)
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }

        // A second listener on the decor view watches keyboard visibility, and when the keyboard
        // closes the focused view loses focus, so no field stays focused without it.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (!imeVisible) {
                // Tastatur ist weg -> aktuelles Fokus-View explizit entfokussieren
                currentFocus?.clearFocus()
            }
            insets
        }

        // Maps the four tabs to panel indices 0 to 3 and sends the choice to the service; an
        // unknown item returns false, which leaves the selection unchanged.
        binding.bottomNav.setOnItemSelectedListener { item ->
            val panelIndex = when (item.itemId) {
                R.id.nav_loco_1 -> 0
                R.id.nav_loco_2 -> 1
                R.id.nav_loco_3 -> 2
                R.id.nav_accessory -> 3
                else -> return@setOnItemSelectedListener false
            }
            // Skipped when no service is bound, while the tab still shows as selected because the
            // listener returns true.
            usbService?.setActivePanel(panelIndex)
            true
        }

        // Runs after every push and pop, keeping the nav bar, the settings button and the service
        // mode in step with the back stack.
        supportFragmentManager.addOnBackStackChangedListener {
            updateSettingsButtonState()
        }
        // initial state wiederherstellen
        updateSettingsButtonState()

        // Service starten
        startService(Intent(this, UsbService::class.java))
    }

    /**
     * Derives the screen from the back stack. With entries, the nav bar is gone and the service
     * enters config mode; with none, the nav bar returns and running sequences are cancelled. On
     * the first call from onCreate usbService is still null, so only the views change.
     */
    private fun updateSettingsButtonState() {
        val isInSettings = supportFragmentManager.backStackEntryCount > 0
        binding.bottomNav.visibility = if (isInSettings) View.GONE else View.VISIBLE
        if (isInSettings) {
            setSettingsButtonToBackState() // zeigt ◀ und poppt Backstack
            // entering settings: put the service into config mode
            usbService?.prepareConfigMode()
        } else {
            setSettingsButtonToOpenState() // zeigt ⚙️ und öffnet settings
            // leaving: cancel all sequences
            usbService?.cancelAllSequences()
        }
    }

    /**
     * Opening hides the operation fragment and shows the CV table in one transaction added to the
     * back stack, so a single pop reverses both; showing it triggers
     * CvTableFragment.onHiddenChanged. If either tag is missing, the click does nothing.
     */
    private fun setSettingsButtonToOpenState() {
        binding.buttonSettings.text = "⚙️"
        binding.buttonSettings.setOnClickListener {
            val operationFragment = supportFragmentManager
                .findFragmentByTag("operation") ?: return@setOnClickListener
            val settingsFragment = supportFragmentManager
                .findFragmentByTag("cvTable") ?: return@setOnClickListener

            supportFragmentManager.beginTransaction()
                .hide(operationFragment)
                .show(settingsFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Replaces the click listener, so the same button pops the back stack while the CV table is
     * open.
     */
    private fun setSettingsButtonToBackState() {
        binding.buttonSettings.text = "◀"
        binding.buttonSettings.setOnClickListener {
            supportFragmentManager.popBackStack()
        }
    }

    // Selects the bottom-nav item for the given panel index
    fun selectPanel(index: Int) {
        val menu = binding.bottomNav.menu
        // Indices outside the menu, such as 4 with four items, are ignored.
        if (index in 0 until menu.size) {
            // The index is a position in the menu, so it lines up with the panel numbers in the
            // item listener only while the menu lists the items in that order.
            val targetItem = menu.getItem(index)
            binding.bottomNav.selectedItemId = targetItem.itemId
        }
    }
}
