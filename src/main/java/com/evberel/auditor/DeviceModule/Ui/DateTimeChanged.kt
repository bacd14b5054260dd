/*
 * Callback that writes the picked date and time into the mission config before calling
 * fn_updateInfo, so the fragment reads the new value.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig
import com.evberel.auditor.UnixTime

internal class DateTimeChanged(
    private val config: MissionConfig,
    private val fragment:NewMissionFragment) : ((UnixTime) -> Unit) {
    override fun invoke(newValue: UnixTime) {
        config.dateTime = newValue
        fragment.fn_updateInfo()
    }
}
