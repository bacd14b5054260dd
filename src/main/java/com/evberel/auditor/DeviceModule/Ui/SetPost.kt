/*
 * Stores the entered post in the mission config, turning an empty string into null so blank means
 * unset.
 */
package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetPost(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(newValue: String) {
        config.post = if (newValue.isEmpty()) null else newValue
    }
}
