/*
 * Callback that turns an integer selection into the config's ring-mode flag and then calls
 * fn_updateInfo; byUser is ignored.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class RingModeChanged(
    private val config:MissionConfig,
    private val fragment: NewMissionFragment) : ((Int,Boolean) -> Unit) {
    override fun invoke(value: Int,byUser:Boolean) {
        // Any value above zero sets it, so 1 gives true while 0 or -1 gives false.
        config.isRingMode = value > 0
        fragment.fn_updateInfo()
    }
}
