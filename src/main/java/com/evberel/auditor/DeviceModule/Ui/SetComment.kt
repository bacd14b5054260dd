package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetComment(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        // Empty input becomes null, so a cleared comment is stored as absent.
        config.comment = if (p1.isEmpty()) null else p1
    }
}
