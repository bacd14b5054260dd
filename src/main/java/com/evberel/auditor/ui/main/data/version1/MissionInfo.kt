/*
 * Parses a device mission header from a byte array into labelled display fields, using one of two
 * layouts chosen by isNewMission. Both layouts share a text block of seven strings starting every
 * 128 bytes, followed by a launch time at 896. The default layout has a 933-byte header followed
 * by 29-byte sensor records, and the new-mission layout has a 923-byte header followed by 8-byte
 * records. The array size is checked before each group of fixed-offset reads, so reads never run
 * past the end. After construction, getCharList returns the fields in display order, and
 * getShipmentNum and getEmail return single values.
 */
package com.evberel.auditor.ui.main.data.version1

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt
import com.evberel.auditor.getULong
import com.evberel.auditor.ui.main.data.chars.ByteChar
import com.evberel.auditor.ui.main.data.chars.ByteFieldChar
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.DateChar
import com.evberel.auditor.ui.main.data.chars.IntChar
import com.evberel.auditor.ui.main.data.chars.SensorInfosChar
import com.evberel.auditor.ui.main.data.chars.TextChar
import java.time.ZoneId
import java.time.ZoneOffset
import timber.log.Timber

/**
 * isNewMission picks the offsets used by the whole init block, and it also picks whether
 * sensorIndex starts at 0 or 1.
 */
class MissionInfo(source:ByteArray, isNewMission:Boolean = false) {
    // Bytes [0..903]
    val vendor : TextChar
    val post : TextChar
    val phone : TextChar
    val name : TextChar
    val shipmentNumber : TextChar
    val email : TextChar
    val comment : TextChar
    val launchTime : DateChar

    // Mission parameters; offsets depend on isNewMission
    val measurePeriod : IntChar
    val firstJournalIndex : IntChar
    val journalSize : TextChar
    val journalVolume : IntChar

    val lastExceedIndex : IntChar
    val lastInvalidIndex : IntChar
    val isRingMode : ByteFieldChar

    val missionState : ByteFieldChar
    val defaultTimeZone: TextChar
    val errorFlags: ByteFieldChar
    val channelNum: ByteChar
    /**
     * Holds the channel count as an unsigned value, read from byte 932 or 922. It drives both the
     * exact-size check and the sensor loop.
     */
    private var _channelNum : UInt

    // Sensor records following the header
    val sensorInfos : List<SensorInfosChar>


    init {
        // The new layout stores its channel count at byte 922, so at least 923 bytes are needed
        // before any header read. The exact total is checked once the count is known.
        if (source.size < 923 && isNewMission) { // ветка нового файла
            throw Exception("Failed to create MissionInfo; can't get header ${source.size}")
        }

        // The default layout stores its channel count at byte 932, so it needs at least 933 bytes.
        if (source.size < 933 && isNewMission == false){
            throw Exception("Failed to create MissionInfo; can't get header ${source.size}")
        }


        vendor = TextChar(DataChar.Keys.Vendor, source.getString(0))
        post = TextChar(DataChar.Keys.Post, source.getString(128))
        phone = TextChar(DataChar.Keys.Phone, source.getString(256))
        name = TextChar(DataChar.Keys.Name1, source.getString(384))
        shipmentNumber = TextChar(DataChar.Keys.ShipmentNumber, source.getString(512))
        email = TextChar(DataChar.Keys.Email, source.getString(640))
        comment = TextChar(DataChar.Keys.Comment, source.getString(768))
        launchTime = DateChar(DataChar.Keys.LaunchTime, source.getULong(896))


        if (isNewMission == false) {

            measurePeriod = IntChar(DataChar.Keys.MeasurePeriod, source.getUInt(904), unitData = App.res.getString(
                        R.string.unit_sec))
            firstJournalIndex = IntChar(DataChar.Keys.FirstJournalIndex, source.getUInt(908))
            // Shows "count out of volume" from offsets 912 and 916; offset 916 is read again below
            // for journalVolume.
            journalSize = TextChar(DataChar.Keys.MeasureCount, "${source.getUInt(912)} ${App.res.getString(R.string.journal_out_of)} ${source.getUInt(916)}")
            journalVolume = IntChar(DataChar.Keys.MeasureMaxCount, source.getUInt(916))
            lastExceedIndex = IntChar(DataChar.Keys.LastExceedIndex, source.getUInt(920))
            lastInvalidIndex = IntChar(DataChar.Keys.LastInvalid, source.getUInt(924))
            // Any nonzero byte counts as ring mode on.
            isRingMode = ByteFieldChar(DataChar.Keys.RingMode, source[928]) {
                if (source[928] != 0.toByte()){
                    App.res.getString(R.string.ring_mode_true)
                } else {
                    App.res.getString(R.string.ring_mode_false)
                }
            }
            missionState = ByteFieldChar(DataChar.Keys.MissionState, source[929]) {
                // The signed byte is widened to Int, so only 0x00 to 0x08 match. Any other value,
                // including bytes from 0x80 up that become negative, throws when the label lambda
                // runs.
                when (source[929].toInt()) {
                    0x00 -> App.res.getString(R.string.mission_state_clear)
                    0x01 -> App.res.getString(R.string.mission_state_button_await)
                    0x02 -> App.res.getString(R.string.mission_state_countdown)
                    0x03 -> App.res.getString(R.string.mission_state_running)
                    0x04 -> App.res.getString(R.string.mission_state_stopped_by_user)
                    0x05 -> App.res.getString(R.string.mission_state_journal_full)
                    0x06 -> App.res.getString(R.string.mission_state_no_clock)
                    0x07 -> App.res.getString(R.string.mission_state_memory_fail)
                    0x08 -> App.res.getString(R.string.mission_state_watchdog)
                    else -> throw Exception("Failed to decode mission state")
                }
            }
            defaultTimeZone = TextChar(DataChar.Keys.DefaultTimezone, getTimezoneName(source[930]))
            errorFlags = ByteFieldChar(DataChar.Keys.ErrorFlags, source[931]) {
                // Hex without padding: byte 0x0A gives "A", and byte -1 becomes 255 and gives
                // "FF".
                source[931].toUByte().toString(16).uppercase()
            }
            channelNum = ByteChar(DataChar.Keys.ChannelNum, source[932].toUByte())

            _channelNum = source[932].toUByte().toUInt()
            // Sensors: 29-byte records
            val tempSensorInfos = mutableListOf<SensorInfosChar>()
            // The size must match exactly: with 3 channels the array must be 933 + 87 = 1020
            // bytes. Extra or missing bytes are rejected.
            if (source.size != 933 + 29 * _channelNum.toInt()) {
                Timber.e("size ${source.size} num ${_channelNum.toString()}")
                throw Exception("Failed to create MissionInfo; incorrect sensors source size ${source.size} for channel num ${_channelNum.toString()}")
            }
            // Record i covers bytes 933+29i through 961+29i inclusive, so i=1 reads 962..990.
            // sensorIndex is zero-based in this layout.
            for (i in 0..< _channelNum.toInt()) {
                tempSensorInfos.add(
                    SensorInfosChar(DataChar.Keys.SensorInfos, SensorInfo(source = source.sliceArray((933+i*29)..(933+28+i*29)), sensorIndex = i, isNewMission = false))
                )
            }
            sensorInfos = tempSensorInfos
        } else {
            // In the new layout the measure period sits at 912. Fields with no stored value are
            // built from their key alone.
            measurePeriod = IntChar(DataChar.Keys.MeasurePeriod, source.getUInt(912), unitData = App.res.getString(
                R.string.unit_sec))
            firstJournalIndex = IntChar(DataChar.Keys.FirstJournalIndex)
            journalSize = TextChar(DataChar.Keys.MeasureCount)
            journalVolume = IntChar(DataChar.Keys.MeasureMaxCount, source.getUInt(916))
            lastExceedIndex = IntChar(DataChar.Keys.LastExceedIndex)
            lastInvalidIndex = IntChar(DataChar.Keys.LastInvalid)
            isRingMode = ByteFieldChar(DataChar.Keys.RingMode, source[920]) {
                if (source[920] != 0.toByte()){
                    App.res.getString(R.string.ring_mode_true)
                } else {
                    App.res.getString(R.string.ring_mode_false)
                }
            }
            missionState = ByteFieldChar(DataChar.Keys.MissionState)
            defaultTimeZone = TextChar(DataChar.Keys.DefaultTimezone, getTimezoneName(source[921]))

            channelNum = ByteChar(DataChar.Keys.ChannelNum, source[922].toUByte())
            errorFlags = ByteFieldChar(DataChar.Keys.ErrorFlags)

            _channelNum = source[922].toUByte().toUInt()


            // Sensors: 8-byte records
            if (source.size != 923 + 8 * _channelNum.toInt()) {
                throw Exception("Failed to create MissionInfo; incorrect sensors source size ${source.size} for channel num ${_channelNum.toString()}")
            }
            // With 2 channels the array must be 923 + 16 = 939 bytes. Record i covers 923+8i
            // through 930+8i, and sensorIndex is one-based here.
            val tempSensorInfos = mutableListOf<SensorInfosChar>()
            for (i in 0..<_channelNum.toInt()) {
                tempSensorInfos.add(
                    SensorInfosChar(DataChar.Keys.SensorInfos, SensorInfo(source = source.sliceArray((923+i*8)..(923+7+i*8)), sensorIndex = i + 1, isNewMission = true))
                )
            }
            sensorInfos = tempSensorInfos
        }

    }
    private fun getTimezoneName(input: Byte):String{
        // The byte counts quarter-hours: 12 gives 10800 s and "UTC+03:00", -14 gives "UTC-03:30",
        // and 0 gives "UTC". ZoneOffset throws for values beyond ±72, which is ±18 hours.
        return ZoneId.ofOffset("UTC", ZoneOffset.ofTotalSeconds((input.toInt() * 15 * 60))).id
    }

    /**
     * Builds a new list on each call, with the header fields first and then every sensor entry.
     * firstJournalIndex, journalVolume, lastExceedIndex, lastInvalidIndex and errorFlags are not
     * included.
     */
    fun getCharList(): MutableList<DataChar> {
        val chars : MutableList<DataChar> = mutableListOf()

        chars.addAll(elements = listOf(
            vendor,
            post,
            phone,
            name,
            shipmentNumber,
            email,
            comment,
            launchTime,
            measurePeriod,
            journalSize,
            isRingMode,
            missionState,
            defaultTimeZone,
            channelNum,
        ))
        chars.addAll(sensorInfos)
        return chars
    }

    fun getShipmentNum():String {
        // Throws NullPointerException if the shipment text has no value.
        return shipmentNumber.value!!
    }

    /**
     * Renames the JVM method so it does not clash with the getter generated for the email
     * property.
     */
    @JvmName("getEmail_2")
    @Throws(Exception::class)
    fun getEmail():String {
        // Unlike getShipmentNum, a missing value raises a plain Exception with a message.
        return email.value ?: throw Exception("Email is requested but not initialised")
    }
}
