/*
 * Parses a fixed 170-byte device record into characteristic objects for display. The constructor
 * checks the length, maps the device-type byte at offset 17 to a localized name, then reads the
 * serial, timestamp, version, voltage, uptime in hours, reset count and two strings at fixed
 * offsets. charList lists six of the nine fields, leaving out deviceType, uptime and resets.
 */
package com.evberel.auditor.DeviceModule

import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.DateChar
import com.evberel.auditor.DeviceModule.Chars.FloatChar
import com.evberel.auditor.DeviceModule.Chars.IntChar
import com.evberel.auditor.DeviceModule.Chars.SerialChar
import com.evberel.auditor.DeviceModule.Chars.TextChar
import com.evberel.auditor.DeviceModule.Chars.VersionChar
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getLong
import com.evberel.auditor.getSerial
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt

class DeviceInfo(source: ByteArray) {
    val serial: SerialChar
    val time: DateChar
    val deviceType: TextChar
    val version: VersionChar
    val power: FloatChar
    val uptime: IntChar
    val resets: IntChar
    val userLabel: TextChar
    val deviceName: TextChar

    init {
        if (source.size != Static.expectedSize()) throw Exception(
            "Wrong data size ${source.size} to parse DeviceInfo"
        )

        // Code 0 means undefined, 1 to 3 are named types and any other code, such as 0x04, maps to
        // the unknown name; this local shadows the property, hence this.deviceType below.
        val deviceType = when (source[17].toInt()){
            0x01 -> App.getString(R.string.device_type_bereg)
            0x02 -> App.getString(R.string.device_type_obereg)
            0x03 -> App.getString(R.string.device_type_compact)
            0 -> App.getString(R.string.device_type_undefined)
            else -> App.getString(R.string.device_type_unknown)
        }

        serial = SerialChar(DataChar.Keys.DeviceSerial, source.getSerial(0))
        // The byte at offset 16, between the 8-byte value from offset 8 and the type byte, is
        // passed to DateChar along with that value.
        time = DateChar(DataChar.Keys.DeviceTime, source.getLong(8), source[16])
        this.deviceType = TextChar(DataChar.Keys.DeviceType, deviceType)
        version = VersionChar(DataChar.Keys.Version, source.getUInt(18))
        power = FloatChar(
            DataChar.Keys.Power, source.getFloat(22),
            App.getString(R.string.value_unit_volt)
        )
        uptime = IntChar(
            DataChar.Keys.Uptime, source.getUInt(26),
            App.getString(R.string.value_unit_hour)
        )
        resets = IntChar(DataChar.Keys.Resets, source.getUInt(30))
        // The second argument reaches the next field's offset: the label spans 34 plus 8 up to 42,
        // where the device name's 127 bytes begin.
        userLabel = TextChar(DataChar.Keys.UserLabel, source.getString(34, 8))
        deviceName = TextChar(DataChar.Keys.DeviceName, source.getString(42, 127))
    }

    val charList get () = listOf(
        serial,
        time,
        version,
        power,
        deviceName,
        userLabel
    )

    object Static {
        fun expectedSize() = 170
    }
}
