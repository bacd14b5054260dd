/*
 * Parses a realtime block listing several sensors: a 2-byte header followed by one 21-byte record
 * per channel. The first header byte gives the channel count, and the second holds error flags,
 * shown as a hex string. The total size must match the count exactly; each record is then sliced
 * out and decoded by the inner Sensor class. Callers read per-sensor type texts and measure
 * thresholds through getSensorTypes and getThresholds, both in channel order.
 */
package com.evberel.auditor.ui.main.data.version1

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getSerial
import com.evberel.auditor.ui.main.data.chars.ByteChar
import com.evberel.auditor.ui.main.data.chars.ByteFieldChar
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.FloatChar
import com.evberel.auditor.ui.main.data.chars.SerialChar

class SensorsInfo(source: ByteArray) {

    private val channelNumChar: ByteChar
    /**
     * Holds the count as a signed Int from toInt, while channelNumChar keeps the unsigned form.
     */
    private var _channelNum: Int
    private val errorFlags: ByteFieldChar
    private val sensors: List<Sensor>

    val channelNum get() = _channelNum

    init {
        if (source.size < 2) throw Exception("Failed to create SensorsInfo; can't parse header")
        channelNumChar = ByteChar(DataChar.Keys.RealtimeSensorNum, source[0].toUByte())
        _channelNum = source[0].toInt()
        errorFlags = ByteFieldChar(DataChar.Keys.RealtimeSensorErrorFlags, source[1]) {
            // Rendered as lowercase hex without padding; for example, byte 0x0A becomes "a".
            source[1].toUByte().toString(16)
        }
        // Example: 3 channels need 3 * 21 + 2 = 65 bytes, and any other size throws.
        if (source.size != channelNum * 21 + 2) {
            throw Exception("Failed to create SensorsInfo; incorrect source size ${source.size} for channel num $_channelNum")
        }
        // each sensor record is 21 bytes long and follows the 2-byte header
        sensors = mutableListOf<Sensor>().apply {
            for (i in 0 until channelNum)
                // The range is inclusive, so channel 1 takes bytes 23..43, exactly 21 bytes.
                add(Sensor(source.sliceArray(i * 21 + 2..i * 21 + 22), i))
        }
    }

    fun getCharList(): List<DataChar> = mutableListOf() // nothing to display here

    /**
     * One type text per sensor, in the same order as the records in source.
     */
    fun getSensorTypes(): List<String> {
        return mutableListOf<String>().apply { for (sensor in sensors) add(sensor.getType()) }
    }

    /**
     * Each pair holds the high measure threshold first and the low one second, one pair per
     * sensor.
     */
    fun getThresholds(): List<Pair<Float, Float>> {
        return mutableListOf<Pair<Float, Float>>().apply {
            for (sensor in sensors)
                add(Pair(sensor.highMeasureThreshold.value_2!!, sensor.lowMeasureThreshold.value_2!!))
        }
    }

    /**
     * Record layout: serial at offset 0, floats at 8, 12 and 16, and the type byte at 20; the
     * number argument is not stored.
     */
    inner class Sensor(source: ByteArray, number: Int) {
        private val serial: SerialChar
        private val currentValue: FloatChar
        private val typeChar: ByteFieldChar
        val lowMeasureThreshold: FloatChar
        val highMeasureThreshold: FloatChar

        init {
            if (source.size != 21) throw Exception("Failed to create Sensor; incorrect source size")
            serial = SerialChar(DataChar.Keys.SensorSerial, getSerial(source, 0, true))
            // Built before the values below, because their units are derived from its decoded
            // text.
            typeChar = ByteFieldChar(
                DataChar.Keys.SensorType, source[20]
            ) {
                // the type byte is unsigned, 0xFF means an unknown sensor
                when (source[20].toInt() and 0xFF) {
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
            // Unlike the last value in SensorInfo, the current value here gets a unit taken from
            // the decoded type, just like the thresholds.
            currentValue = FloatChar(
                DataChar.Keys.SensorLastValue,
                getFloat(source, 8), getMeasUnit(typeChar.value!!)
            )
            lowMeasureThreshold = FloatChar(
                DataChar.Keys.SensorLowMeasureThreshold,
                getFloat(source, 12), getMeasUnit(typeChar.value!!)
            )
            highMeasureThreshold = FloatChar(
                DataChar.Keys.SensorHighMeasureThreshold,
                getFloat(source, 16), getMeasUnit(typeChar.value!!)
            )
        }

        /**
         * Same text-to-unit mapping as SensorInfo.getMeasUnit; any type text not listed here
         * throws.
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

        /**
         * Builds the display list with the type last; SensorsInfo itself never calls it.
         */
        fun getCharList() =
            listOf<DataChar>(serial, currentValue, lowMeasureThreshold, highMeasureThreshold, typeChar)
        /**
         * Returns the decoded type text; the !! throws a NullPointerException if the
         * characteristic holds no value.
         */
        fun getType() = typeChar.value!!

    }

}
