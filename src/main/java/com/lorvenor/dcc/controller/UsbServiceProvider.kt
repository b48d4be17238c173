/*
 * Exposes a possibly null service and a StateFlow that tells whether it is connected.
 */
package com.lorvenor.dcc.controller

import kotlinx.coroutines.flow.StateFlow

interface UsbServiceProvider {
    val usbService: UsbService?
    val serviceConnected: StateFlow<Boolean>
}
