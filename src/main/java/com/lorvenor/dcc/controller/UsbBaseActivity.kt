/*
 * Abstract base activity that finds a USB device, gets permission to use it and then hands the
 * device to a subclass. onCreate and onNewIntent both route the intent to handleIntent.
 * handleIntent takes the device from an attach intent, or else scans the connected devices with
 * the subclass filter isTargetDevice. handleUsbDevice then calls onUsbPermissionGranted at once if
 * permission is already held. Otherwise it asks the system, and the reply broadcast reaches
 * usbReceiver, which calls onUsbPermissionGranted or onUsbPermissionDenied. usbReceiver stays
 * registered from the first request until onDestroy.
 */
package com.lorvenor.dcc.controller

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.hoho.android.usbserial.util.SerialInputOutputManager

abstract class UsbBaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before handleIntent runs, and every device path reads it, so none of
     * them may run before onCreate.
     */
    private lateinit var usbManager: UsbManager
    var usbIoManager : SerialInputOutputManager? = null
    /**
     * The last device passed to handleUsbDevice, stored before its permission is known.
     */
    private var currentDevice: UsbDevice? = null
    /**
     * Keeps usbReceiver registered at most once across repeated requests and lets onDestroy
     * unregister it only if it was registered.
     */
    private var receiverRegistered = false

    private val usbPermissionIntent: PendingIntent by lazy {
        val intent = Intent(ACTION_USB_PERMISSION)
        intent.putExtra("device", currentDevice)
        PendingIntent.getBroadcast(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    @Suppress("DEPRECATION")
    /** LISTENER **/
    val usbListener = object : SerialInputOutputManager.Listener{
        override fun onNewData(data: ByteArray) {
            Log.d("MainActivity", "Received: $data")
        }

        override fun onRunError(e: Exception?) {
            Log.d("MainActivity", "Receive Exception: $e")
            TODO("Not yet implemented")
        }

    }

    /**
     * Used only when scanning devices that are already connected; a device from an attach intent
     * skips this check.
     */
    protected abstract fun isTargetDevice(device: UsbDevice): Boolean
    /**
     * Called directly when permission is already held, or later from usbReceiver after the user
     * grants it.
     */
    protected abstract fun onUsbPermissionGranted(device: UsbDevice)

    private val usbReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts with any other action are ignored.
            if (intent.action == ACTION_USB_PERMISSION){
                val device =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java
                        )
                    } else {
                        // Old Way
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }

                // A missing grant extra reads as false, so it counts as a denial.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                    device?.let {
                        onUsbPermissionGranted(it)
                    }
                }else {
                    // The device passed here may be null if the broadcast carried none.
                    onUsbPermissionDenied(device)
                }
            }
        }
    }

    private val usbPermissionReceiver = object  : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            Log.d("USB", "Action: ${intent.action}")
            Log.d("USB", "Extras: ${intent.extras}")
            if (intent.action == ACTION_USB_PERMISSION){
                val device =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Android 13+
                        intent.getParcelableExtra(
                            UsbManager.EXTRA_DEVICE,
                            UsbDevice::class.java
                        )
                    } else {
                        // Old Way
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    }

                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) &&
                    device == currentDevice
                ){
                    Log.d("MainActivity","USB permission granted for device: $device")
                }else{
                    Log.d("MainActivity","USB permission denied or not for this device")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        // For example, a launch by ACTION_USB_DEVICE_ATTACHED with a device extra goes straight to
        // that device, and any other launch scans instead.
        handleIntent(intent)
    }

    /**
     * Later intents delivered to this instance take the same path as the launching one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?){
        val device =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+
                intent?.getParcelableExtra(
                    UsbManager.EXTRA_DEVICE,
                    UsbDevice::class.java
                )
            } else {
                // Old Way
                @Suppress("DEPRECATION")
                intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            }
        val isUsbAttach = intent?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED
        // An attach action without a device extra, and every other action, falls back to the scan.
        if (isUsbAttach && device != null){
            handleUsbDevice(device)
        } else {
            findAlreadyConnectedDevice()
        }
    }

    private fun handleUsbDevice(device: UsbDevice) {
        currentDevice = device
        if(usbManager.hasPermission(device)) {
            onUsbPermissionGranted(device)
        }
        else{
            requestPermission(device)
        }
    }

    private fun requestPermission(device: UsbDevice) {

        // This runs before the request so that the reply broadcast has a registered receiver to
        // reach.
        if (!receiverRegistered) {
            val intent = IntentFilter(ACTION_USB_PERMISSION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the export flag can be given, and NOT_EXPORTED keeps other apps
                // from sending this action to the receiver.
                registerReceiver(usbReceiver,intent,Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(usbReceiver, intent)
            }
            receiverRegistered = true
        }

        // The same request code and an equal Intent give back the same PendingIntent on every
        // request. The system adds the device and the grant to it, so it must be mutable.
        val permissionIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_USB_PERMISSION).setPackage(packageName),
            PendingIntent.FLAG_MUTABLE
        )

        // The call returns at once, and the result arrives later as an ACTION_USB_PERMISSION
        // broadcast to usbReceiver.
        usbManager.requestPermission(device, permissionIntent)
    }

    private fun findAlreadyConnectedDevice(){
        val deviceList = usbManager.deviceList

        // Only the first device that passes the filter is handled. If none passes, nothing is
        // requested and neither callback fires.
        for (device in deviceList.values){
            if(isTargetDevice(device))
            {
                handleUsbDevice(device)
                break
            }
        }
    }

    /**
     * The default does nothing, so a denial is silent unless a subclass overrides this.
     */
    protected open fun onUsbPermissionDenied(device: UsbDevice?) {
        // Overide pro zobrazení toastu — implementuj v child-class
    }

    companion object {
        /**
         * The same action string builds the receiver's filter and the permission PendingIntent, so
         * the reply matches the filter.
         */
        private const val ACTION_USB_PERMISSION = "com.lorvenor.dcc.controller.USB_PERMISSION"
    }

    override fun onDestroy() {
        super.onDestroy()
        // The flag is checked first because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if(receiverRegistered)
        {
            unregisterReceiver(usbReceiver)
            receiverRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
