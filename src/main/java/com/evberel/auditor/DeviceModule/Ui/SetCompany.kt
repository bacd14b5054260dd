/*
 * Stores the entered company in the mission config, turning an empty string into null so blank
 * means unset.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetCompany(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(newValue: String) {
        config.company = if (newValue.isEmpty()) null else newValue
    }
}
