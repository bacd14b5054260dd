package com.evberel.auditor.DeviceModule.Ui

import com.evberel.auditor.DeviceModule.MissionConfig

internal class SetCompany(private val config:MissionConfig) : ((String) -> Unit) {
    override fun invoke(p1: String) {
        // An empty string is stored as null, so clearing the field unsets company.
        config.company = if (p1.isEmpty()) null else p1
    }
}
