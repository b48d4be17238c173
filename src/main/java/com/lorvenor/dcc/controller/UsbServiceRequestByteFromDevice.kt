/*
 * Reads or writes CV index through pomReadWriteCv. Each reply is forwarded with the caller's
 * progress value to onByteValueReceivedFromDevice.
 */
package com.lorvenor.dcc.controller

import com.lorvenor.dcc.controller.dccTaskManager.SequenceContext
import com.lorvenor.dcc.controller.dccTaskManager.pomReadWriteCv

internal suspend fun SequenceContext.requestByteFromDevice(
    service: UsbService,
    index: Int,
    value: UByte?,
    progress: Int
) {
    pomReadWriteCv(index, value, { idx, receivedValue, debuginfo ->

        service.onByteValueReceivedFromDevice(idx,receivedValue,progress,debuginfo)
    })

}
