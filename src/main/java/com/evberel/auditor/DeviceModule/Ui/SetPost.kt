package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetPost(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        // Empty input becomes null, so a cleared field leaves post unset.
        config.post = if (p1.isEmpty()) null else p1
    }
}
