/*
 * Callback that writes each new value into the low threshold of the channel it was built with.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetChannelLowThreshold(private val channel:MissionConfig.Channel) : ((Float) -> Unit) {
    override fun invoke(newValue: Float) {
        channel.thresholds.l = newValue
    }
}
