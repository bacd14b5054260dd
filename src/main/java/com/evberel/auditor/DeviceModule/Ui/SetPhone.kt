/*
 * Stores the entered phone in the mission config, turning an empty string into null so blank means
 * unset.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetPhone(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(newValue: String) {
        config.phone = if (newValue.isEmpty()) null else newValue
    }
}
