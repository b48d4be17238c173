/*
 * Reads the decoder address starting from a LocoState at unusedAddress. It then selects the result
 * in the active panel, clears isBusy and shows a toast.
 */
package com.lorvenor.dcc.controller

import com.lorvenor.dcc.controller.dccTaskManager.SequenceContext
import com.lorvenor.dcc.controller.dccTaskManager.readAddress
import kotlinx.coroutines.flow.update

internal suspend fun SequenceContext.askAddress(
    service: UsbService,
    unusedAddress: Int,
) {
    val initialLoco = UsbService.LocoState(unusedAddress)
    readAddress(initialLoco,{ locoId: Int?, debuginfo: String?  ->
        service.selectLoco(service._state.value.activePanel, locoId)

        service._state.update {
            it.copy(
                isBusy = false
            )
        }
        // A null locoId means no reply. For example, -5 shows "Long address 5".
        if (locoId == null) {
            service.showToast("No decoder detected")
        } else if (locoId in -127..-1) {
            service.showToast("Long address ${-locoId}")
        }

    })
}
