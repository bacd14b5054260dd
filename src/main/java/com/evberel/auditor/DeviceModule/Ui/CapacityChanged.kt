/*
 * Callback that stores a new capacity, possibly null, in the mission config and then calls the
 * fragment's fn_updateInfo.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class CapacityChanged(
    private val config:MissionConfig,
    private val fragment: NewMissionFragment) : ((UInt?) -> Unit) {
    override fun invoke(newValue: UInt?) {
        config.capacity = newValue
        fragment.fn_updateInfo()
    }
}
