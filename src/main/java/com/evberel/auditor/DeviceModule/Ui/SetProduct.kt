/*
 * Stores the entered product in the mission config, turning an empty string into null so blank
 * means unset.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetProduct(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(newValue: String) {
        config.product = if (newValue.isEmpty()) null else newValue
    }
}
