/*
 * Assembles a ClientInfo from three sources: Android build and default-locale values for the
 * system record, package manager data for the app record, and the build numbers held in the USB
 * control state for the device record. The caller passes in the three GUIDs, and each goes
 * unchanged into its own record. Missing platform values fall back to "unknown": a missing first
 * ABI for the system record, and a null version name for the app record.
 */
package com.lorvenor.dcc.controller.network

import android.content.Context
import android.os.Build
import com.lorvenor.dcc.controller.UsbService
import java.util.Locale

object ClientInfoFactory {

    /**
     * When controlState.buildInfo is null, the device's first three fields are null. Otherwise
     * each is masked to an unsigned range, so a product that reads as -1 after toInt becomes 255,
     * and a minor version of -1 becomes 65535.
     */
    fun create(
        context: Context,
        sysGuid: String,
        appGuid: String,
        devGuid: String,
        controlState: UsbService.ControlState
    ): ClientInfo {

        // --- System ---
        val sys = SystemInfo(
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            0,
            Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
            Locale.getDefault().toString(),
            sysGuid
        )

        // --- App ---
        val appName = context.applicationInfo
            .loadLabel(context.packageManager)
            .toString()

        // The app version is looked up for this app's own package name. loc uses the same
        // default-locale string as the system record, such as "en_US".
        val app = AppInfo(
            name = appName,
            ver = context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName ?: "unknown",
            loc = Locale.getDefault().toString(),
            guid = appGuid
        )

        // --- Device ---
        // Product and version numbers are unsigned; protocol versions are not reported.
        val dev = DeviceInfo(
            controlState.buildInfo?.product?.toInt()?.and(0xFF),
            controlState.buildInfo?.majorVersion?.toInt()?.and(0xFF),
            controlState.buildInfo?.minorVersion?.toInt()?.and(0xFFFF),
            null,
            null,
            devGuid
        )

        return ClientInfo(sys, app, dev)
    }
}
