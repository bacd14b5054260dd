/*
 * Parses a fixed 169-byte device record into typed display characteristics, all inside the
 * constructor, so an instance exists only when every field was read. Each field is taken from a
 * fixed offset with the byte-array helpers and wrapped in a DataChar subtype keyed by
 * DataChar.Keys. Callers then read charList for display and serial for the parsed serial string.
 */
package com.evberel.auditor.ui.main.data.version2

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getSerial
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt
import com.evberel.auditor.getULong
import com.evberel.auditor.ui.main.data.chars.ByteFieldChar
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.DateChar
import com.evberel.auditor.ui.main.data.chars.FloatChar
import com.evberel.auditor.ui.main.data.chars.IntChar
import com.evberel.auditor.ui.main.data.chars.SerialChar
import com.evberel.auditor.ui.main.data.chars.TextChar

class DeviceInfo(source: ByteArray) : DeviceInfoInterface {
    private val serialChar : SerialChar
    private val time : DateChar
    private val version : FloatChar
    private val power : FloatChar
    private val uptime : IntChar
    private val resets : IntChar
    private val deviceType : ByteFieldChar
    private val userLabel : TextChar
    private val deviceName : TextChar

    init {
        // 0x29 + 0x80 is 169 bytes; any other length fails with a plain Exception before any
        // offset is read.
        if (source.size != (0x29 + 0x80)) {
            throw Exception("Wrong data size ${source.size} to parse DeviceInfo")
        }

        serialChar = SerialChar(DataChar.Keys.DeviceSerial, source.getSerial(0x00))

        // The eight bytes from 0x08 are read as one ULong; the serial occupies the bytes before
        // it.
        time = DateChar(DataChar.Keys.DeviceTime,  source.getULong(0x8))

        version = FloatChar(
            key = DataChar.Keys.Version,
            floatValue = source.getUInt(0x10).toFloat()/100f
        )

        power = FloatChar(
            key = DataChar.Keys.Power,
            floatValue = source.getFloat(0x14),
            measUnit = App.res.getString(R.string.value_unit_volt)
        )

        uptime = IntChar(
            key = DataChar.Keys.Uptime,
            uintValue = source.getUInt(0x18),
            measUnit = "h"
        )

        resets = IntChar(
            key = DataChar.Keys.Resets,
            uintValue = source.getUInt(0x1C)
        )

        // Only codes 0, 1 and 2 map to a name. Any other byte throws from inside the lambda, so
        // that failure surfaces when the lambda is invoked, not necessarily during this
        // constructor.
        deviceType = ByteFieldChar(DataChar.Keys.DeviceType, source[0x20]) {
            when (source[0x20].toInt()) {
                0 -> App.res.getString(R.string.device_type_undefined)
                1 -> App.res.getString(R.string.device_type_bereg)
                2 -> App.res.getString(R.string.device_type_obereg)
                else -> throw Exception("Failed to decode device type")
            }
        }

        // Eight bytes from 0x21 end exactly where the device name starts at 0x29.
        userLabel = TextChar(
            key = DataChar.Keys.UserLabel,
            value = source.getString(0x21, 0x8)
        )

        deviceName = TextChar(
            key = DataChar.Keys.DeviceName,
            value = source.getString(0x29, 0x7F)
        )
    }

    /**
     * A new list is built on each access and holds six of the nine fields in this order; uptime,
     * resets and deviceType are parsed but not listed.
     */
    override val charList: List<DataChar>
        get() = listOf(serialChar, time, version, power, deviceName, userLabel)

    /**
     * Throws if the parsed serial characteristic holds a null value.
     */
    override val serial: String
        get() = serialChar.value!!
}
