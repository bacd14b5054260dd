package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetPartyNumber(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        // Empty input becomes null; non-empty text is stored exactly as typed.
        config.partyNumber = if (p1.isEmpty()) null else p1
    }
}
