/*
 * Runs prepareConfigMode inside a SequenceContext and passes the possibly null loco unchanged.
 */
package com.lorvenor.dcc.controller

import com.lorvenor.dcc.controller.dccTaskManager.SequenceContext
import com.lorvenor.dcc.controller.dccTaskManager.prepareConfigMode

internal suspend fun SequenceContext.prepareConfigModeSequence(
    activeLoco: UsbService.LocoState?,
) {
    prepareConfigMode(activeLoco)
}
