/*
 * Decodes a 33-byte device status record into characteristic objects and exposes some of them,
 * plus the serial string, through DeviceInfoInterface. The size check in init runs before the
 * property initializers below, so every fixed-offset read stays inside the array.
 */
package com.evberel.auditor.ui.main.data.version1

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getSerial
import com.evberel.auditor.getULong
import com.evberel.auditor.getUInt
import com.evberel.auditor.ui.main.data.chars.ByteFieldChar
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.DeviceSerial
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.DeviceTime
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.Power
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.Resets
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.Uptime
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys.Version
import com.evberel.auditor.ui.main.data.chars.DateChar
import com.evberel.auditor.ui.main.data.chars.FloatChar
import com.evberel.auditor.ui.main.data.chars.IntChar
import com.evberel.auditor.ui.main.data.chars.SerialChar
import com.evberel.auditor.ui.main.data.version2.DeviceInfoInterface

class DeviceInfo(source: ByteArray) : DeviceInfoInterface {
    init {
        if (source.size != 33)
            throw Exception("Wrong data size ${source.size} to parse DeviceInfo")
    }

    /**
     * The serial is at 0 and the time is an 8-byte unsigned value at 8. Four 4-byte fields follow
     * at 16, 20, 24 and 28, and the type byte sits at 32, the last of the 33 bytes.
     */
    private val serialChar = SerialChar(DeviceSerial, source.getSerial(0))
    private val time = DateChar(DeviceTime, source.getULong(8))
    /**
     * The version is stored in hundredths, so a raw value of 105 becomes 1.05.
     */
    private val version = FloatChar(Version, (source.getUInt(16).toFloat() / 100))
    private val power = FloatChar(Power, source.getFloat(20), App.res.getString(R.string.value_unit_volt))
    private val uptime = IntChar(Uptime, source.getUInt(24), "h")
    private val resets = IntChar(Resets, source.getUInt(28))
    private val deviceType = ByteFieldChar(
        DeviceTime,
        source[32],
        {
            // Any code other than 0, 1 or 2 makes this decoder throw when it is invoked.
            when(source[32].toInt()) {
                0 -> App.res.getString(R.string.device_type_undefined)
                1 -> App.res.getString(R.string.device_type_bereg)
                2 -> App.res.getString(R.string.device_type_obereg)
                else -> throw Exception("Failed to decode device type")
            }
        }
    )

    /**
     * A new list is built on each read, and it holds four of the parsed characteristics.
     */
    override val charList: List<DataChar>
        get() = listOf(
            serialChar,
            time,
            version,
            power,
        )

    /**
     * This throws a NullPointerException if the serial characteristic holds no value.
     */
    override val serial: String
        get() = serialChar.value!!
}
