/*
 * Parses one sensor's settings from a byte block into display characteristics, using one of two
 * layouts chosen by isNewMission. For an existing mission, a 29-byte block gives the serial, last
 * value, four thresholds and a type byte. For a new mission, an 8-byte block gives only the two
 * alarm thresholds, and the other fields hold just their keys. The type byte is decoded to a
 * resource string, which getMeasUnit then maps to a unit suffix, so the type must be decoded
 * before any threshold is built.
 */
package com.evberel.auditor.ui.main.data.version1

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getSerial
import com.evberel.auditor.ui.main.data.chars.ByteFieldChar
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.DataChar.Keys
import com.evberel.auditor.ui.main.data.chars.FloatChar
import com.evberel.auditor.ui.main.data.chars.SerialChar

/**
 * num is only kept as a public value; the constructor never uses it to locate data in source.
 */
class SensorInfo(source: ByteArray, val num: Int, isNewMission: Boolean) {

    val serial: SerialChar
    val lastValue: FloatChar
    val type: ByteFieldChar
    val lowMeasureThreshold: FloatChar
    val highMeasureThreshold: FloatChar
    val lowAlarmThreshold: FloatChar
    val highAlarmThreshold: FloatChar

    init {
        if (!isNewMission) {
            // Layout: serial at offset 0, floats at 8, 12, 16, 20 and 24, and the type byte at 28,
            // which gives the 29-byte total.
            if (source.size != 29) throw Exception("Failed to create SensorInfo: incorrect source size ${source.size}")
            serial = SerialChar(Keys.SensorSerial, getSerial(source, 0, true))
            // The last value gets no unit, unlike the thresholds below.
            lastValue =
                FloatChar(Keys.SensorLastValue, getFloat(source, 8))
            type =
                ByteFieldChar(Keys.SensorType, source[28]) {
                    // the type byte is unsigned, 0xFF means an unknown sensor
                    when (source[28].toInt() and 0xFF) {
                        0 -> App.res.getString(R.string.sensor_type_none)
                        1 -> App.res.getString(R.string.sensor_type_temperature)
                        2 -> App.res.getString(R.string.sensor_type_humidity)
                        3 -> App.res.getString(R.string.sensor_type_pressure)
                        4 -> App.res.getString(R.string.sensor_type_kilo_pressure)
                        5 -> App.res.getString(R.string.sensor_type_co2)
                        255 -> App.res.getString(R.string.sensor_type_unknown)
                        else -> throw Exception("Failed to decode sensor type")
                    }
                }
            // Each threshold's unit comes from the decoded type text; for example, type byte 2
            // gives the humidity string, and getMeasUnit turns that into "%".
            lowMeasureThreshold =
                FloatChar(
                    Keys.SensorLowMeasureThreshold,
                    getFloat(source, 12),
                    getMeasUnit(type.value!!)
                )
            highMeasureThreshold =
                FloatChar(
                    Keys.SensorHighMeasureThreshold,
                    getFloat(source, 16),
                    getMeasUnit(type.value!!)
                )
            lowAlarmThreshold =
                FloatChar(
                    Keys.SensorLowAlarmThreshold,
                    getFloat(source, 20),
                    getMeasUnit(type.value!!)
                )
            highAlarmThreshold =
                FloatChar(
                    Keys.SensorHighAlarmThreshold,
                    getFloat(source, 24),
                    getMeasUnit(type.value!!)
                )
        } else {
            // A new-mission block holds just two floats: the low alarm threshold at offset 0 and
            // the high alarm threshold at 4.
            if (source.size != 8 && isNewMission) throw Exception("Failed to create SensorInfo: incorrect source size")
            // These fields get only their key, with no value parsed from source.
            serial = SerialChar(Keys.SensorSerial)
            lastValue = FloatChar(Keys.SensorLastValue)
            lowMeasureThreshold = FloatChar(Keys.SensorLowMeasureThreshold)
            highMeasureThreshold = FloatChar(Keys.SensorHighMeasureThreshold)
            lowAlarmThreshold =
                FloatChar(
                    Keys.SensorLowAlarmThreshold,
                    getFloat(source, 0)
                )
            highAlarmThreshold =
                FloatChar(
                    Keys.SensorHighAlarmThreshold,
                    getFloat(source, 4)
                )
            type = ByteFieldChar(Keys.SensorType)
        }
    }

    /**
     * This order sets the display order: serial, type, last value, then the measure thresholds
     * ahead of the alarm thresholds.
     */
    fun getCharList() = listOf<DataChar>(
        serial,
        type,
        lastValue,
        lowMeasureThreshold,
        highMeasureThreshold,
        lowAlarmThreshold,
        highAlarmThreshold
    )

    /**
     * Matches on localized text, not on the raw byte, so only strings from the same App.res
     * lookups as the type decoder resolve; any other text throws.
     */
    private fun getMeasUnit(type: String): String {
        return when (type) {
            App.res.getString(R.string.sensor_type_none) -> ""
            App.res.getString(R.string.sensor_type_temperature) -> "\u00b0\u0421"
            App.res.getString(R.string.sensor_type_humidity) -> "%"
            App.res.getString(R.string.sensor_type_pressure) -> App.res.getString(R.string.unit_pa)
            App.res.getString(R.string.sensor_type_kilo_pressure) -> App.res.getString(R.string.unit_kPa)
            App.res.getString(R.string.sensor_type_co2) -> App.res.getString(R.string.unit_ppm)
            App.res.getString(R.string.sensor_type_unknown) -> ""
            else -> throw Exception("Failed to decode sensor type")
        }
    }

}
