/*
 * Parses a fixed 268-byte configuration block into typed characteristics read at fixed offsets.
 * The size check in init runs before the property initializers, because Kotlin runs them in
 * declaration order, so a wrong-sized array fails before any offset is read.
 */
package com.evberel.auditor.ui.main.data.version1

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.AutoAdvDuration
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.AutoAdvPeriod
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.DisconnectAdvDuration
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.ReadPasswordHash
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.WritePasswordHash
import com.evberel.auditor.ui.main.data.chars.IntChar
import com.evberel.auditor.ui.main.data.chars.TextChar

class DeviceConfig(source: ByteArray) {
    init {
        if (source.size != 268)
            throw Exception("Failed to create DeviceConfig: incorrect source size ${source.size}")
    }

    /**
     * The two text fields start at 0 and 128, so each spans at most 128 bytes. The three 4-byte
     * unsigned values follow at 256, 260 and 264, ending exactly at byte 268.
     */
    private val readPasswordHash = TextChar(ReadPasswordHash, source.getString(0))
    private val writePasswordHash = TextChar(WritePasswordHash, source.getString(128))
    private val disconnectAdvDuration = IntChar(DisconnectAdvDuration, source.getUInt(256), App.res.getString(R.string.value_unit_sec))
    private val autoAdvDuration = IntChar(AutoAdvDuration, source.getUInt(260), App.res.getString(R.string.value_unit_sec))
    private val autoAdvPeriod = IntChar(AutoAdvPeriod, source.getUInt(264), App.res.getString(R.string.value_unit_sec))

    /**
     * The list holds only the three duration characteristics, always in this order.
     */
    fun getCharList(): List<DataChar> = listOf(disconnectAdvDuration, autoAdvDuration, autoAdvPeriod)
}
