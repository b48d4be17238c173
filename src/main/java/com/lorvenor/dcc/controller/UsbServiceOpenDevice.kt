/*
 * Runs the given block with service.sequenceContext as its receiver.
 */
package com.lorvenor.dcc.controller

import com.lorvenor.dcc.controller.dccTaskManager.SequenceContext

internal suspend fun openDeviceSequence(
    sequence: suspend SequenceContext.() -> Unit,
    service: UsbService
) {
    service.sequenceContext.sequence()
}
