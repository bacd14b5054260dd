/*
 * Parses a fixed 268-byte configuration block into two text passwords and three durations in
 * seconds, checking the length before reading. The passwords start at offsets 0 and 128 and the
 * three unsigned integers at 256, 260 and 264. charList returns all five fields, the private ones
 * included, in declaration order.
 */
package com.evberel.auditor.DeviceModule

import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.IntChar
import com.evberel.auditor.DeviceModule.Chars.TextChar
import com.evberel.auditor.R
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt

class DeviceConfig(source: ByteArray) {
    private val readPassword: TextChar
    private val writePassword: TextChar
    private val disconnectAdvDuration: IntChar
    private val autoAdvDuration: IntChar
    private val autoAdvPeriod: IntChar

    init {
        // Any other size throws, so the fixed-offset reads never run on a shorter or longer block.
        if (source.size != Static.expectedSize()) {
            throw Exception("Failed to create DeviceConfig: incorrect source size ${source.size}")
        }
        readPassword = TextChar(DataChar.Keys.ReadPassword, source.getString(0))
        writePassword = TextChar(DataChar.Keys.WritePassword, source.getString(128))
        disconnectAdvDuration = IntChar(DataChar.Keys.DisconnectAdvDuration, source.getUInt(256),
            App.res.getString(R.string.value_unit_sec)
        )
        autoAdvDuration = IntChar(DataChar.Keys.AutoAdvDuration, source.getUInt(260),
            App.res.getString(R.string.value_unit_sec)
        )
        autoAdvPeriod = IntChar(DataChar.Keys.AutoAdvPeriod, source.getUInt(264),
            App.res.getString(R.string.value_unit_sec)
        )
    }

    val charList get () = listOf(
        readPassword,
        writePassword,
        disconnectAdvDuration,
        autoAdvDuration,
        autoAdvPeriod
    )

    object Static {
        // 268 is the last integer's offset 264 plus its four bytes.
        fun expectedSize() = 268
    }
}
