/*
 * Parses a fixed 29-byte channel record into display-ready characteristic objects. The constructor
 * checks the length, then reads a serial at offset 0, a type byte at offset 8 and five floats at
 * offsets 9 to 25, four bytes apart. The type byte chooses a localized type label and, through
 * getMeasUnit, the unit given to every float, so all five values of one channel share one unit.
 */
package com.evberel.auditor.DeviceModule

import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.ByteChar
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.FloatChar
import com.evberel.auditor.DeviceModule.Chars.SerialChar
import com.evberel.auditor.R
import com.evberel.auditor.getFloat
import com.evberel.auditor.getSerial

class ChannelInfo(source: ByteArray, val index: Int) {
    /** Channel properties */
    val serial: SerialChar
    val type: ByteChar

    /** Channel properties */
    val lastValue: FloatChar
    val lowMeasureThreshold: FloatChar
    val highMeasureThreshold: FloatChar
    val lowAlarmThreshold: FloatChar
    val highAlarmThreshold: FloatChar

    init {
        // Any other length throws before anything is read, so the fixed offsets below only run on
        // arrays of exactly the expected size.
        if (source.size != Static.expectedSize()) throw Exception(
            "Failed to create SensorInfo: incorrect source size ${source.size}"
        )

        serial = SerialChar(DataChar.Keys.SensorSerial, source.getSerial(0, true))

        // The lambda maps the raw code to a label: 0 means no type, 1 to 7 are named kinds, and
        // any other code, such as 0x08, gets the unknown string; a null code gives a null label.
        type = ByteChar(DataChar.Keys.SensorType, source[8].toUByte(), { ub ->
            ub?.let {
                App.res.getString(
                    when (ub.toInt()) {
                        0x01 -> R.string.value_chType_temperature
                        0x02 -> R.string.value_chType_humidity
                        0x03 -> R.string.value_chType_pressure
                        0x04 -> R.string.value_chType_co2
                        0x05 -> R.string.value_chType_discrete
                        0x06 -> R.string.value_chType_dustiness1
                        0x07 -> R.string.value_chType_dustiness2
                        0 -> R.string.value_chType_none
                        else -> R.string.value_chType_unknown
                    }
                )
            }
        })

        // Each float reuses getMeasUnit on the same type byte; a type byte of 0x03, for example,
        // gives the pressure unit to this value and to all four thresholds.
        lastValue = FloatChar(DataChar.Keys.SensorLastValue, source.getFloat(9),
            getMeasUnit(type.rawValue!!)
        )
        lowMeasureThreshold = FloatChar(DataChar.Keys.SensorLowMeasureThreshold, source.getFloat(13),
            getMeasUnit(type.rawValue!!)
        )
        highMeasureThreshold = FloatChar(DataChar.Keys.SensorHighMeasureThreshold, source.getFloat(17),
            getMeasUnit(type.rawValue!!)
        )
        lowAlarmThreshold = FloatChar(DataChar.Keys.SensorLowAlarmThreshold, source.getFloat(21),
            getMeasUnit(type.rawValue!!)
        )
        highAlarmThreshold = FloatChar(DataChar.Keys.SensorHighAlarmThreshold, source.getFloat(25),
            getMeasUnit(type.rawValue!!)
        )
    }

    val charList get () = listOf(
        serial,
        type,
        lastValue,
        lowMeasureThreshold,
        highMeasureThreshold,
        lowAlarmThreshold,
        highAlarmThreshold
    )

    /**
     * Follows the label mapping above code for code, returning the none unit for 0 and the unknown
     * unit for codes outside 0 to 7.
     */
    private fun getMeasUnit(type: UByte): String {
        return App.res.getString(when (type.toInt()){
            0x01 -> R.string.value_unit_temperature
            0x02 -> R.string.value_unit_humidity
            0x03 -> R.string.value_unit_pressure
            0x04 -> R.string.value_unit_co2
            0x05 -> R.string.value_unit_discrete
            0x06 -> R.string.value_unit_dustiness1
            0x07 -> R.string.value_unit_dustiness2
            0 -> R.string.value_unit_none
            else -> R.string.value_unit_unknown
        })
    }

    object Static {
        /**
         * Agrees with the offsets read in init: the last float starts at 25, and 25 plus four
         * bytes gives 29.
         */
        fun expectedSize() = 29
    }
}
