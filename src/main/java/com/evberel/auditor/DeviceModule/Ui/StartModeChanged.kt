/*
 * Callback that stores the chosen start-mode index, then toggles the start-time widget and calls
 * fn_updateInfo.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class StartModeChanged(
    private val config:MissionConfig,
    private val fragment: NewMissionFragment) : ((Int,Boolean) -> Unit) {
    override fun invoke(value: Int,byUser:Boolean) {
        config.startModeIndex = value
        // startMode is read after the index is set, so the widget shows only when the new mode is
        // dateTime.
        fragment.fd_w_startTime.setVisible(config.startMode == MissionConfig.StartMode.dateTime)
        fragment.fn_updateInfo()
    }
}
