/*
 * Decodes a fixed-layout binary mission header and its channel records into display-ready DataChar
 * values, and stores user device-configuration templates. The init block walks one read offset,
 * thisFrom, through the byte array in a strict order: channel count, seven 128-byte text areas,
 * launch time, six uint32 fields, four single bytes and a two-uint32 interval. It then hands each
 * fixed-size channel slice to ChannelInfo. Size is checked against Static.expectedSize before any
 * field is read, so every later fixed-offset read stays inside the array. charList then gathers a
 * chosen subset of the parsed fields, followed by the channels, for display.
 */
package com.evberel.auditor.DeviceModule

import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.ByteChar
import com.evberel.auditor.DeviceModule.Chars.ChannelChar
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.DateChar
import com.evberel.auditor.DeviceModule.Chars.IntChar
import com.evberel.auditor.DeviceModule.Chars.TextChar
import com.evberel.auditor.R
import com.evberel.auditor.getLong
import com.evberel.auditor.getString
import com.evberel.auditor.getUInt
import java.time.ZoneId
import java.time.ZoneOffset

class MissionInfo(source: ByteArray) {
    /**
     *  number of channels in [channels], (0 .. 255) range
     */
    val channelNum: ByteChar
    /**
     * text areas are 128 bytes each
     */
    val vendor: TextChar
    val post: TextChar
    val phone: TextChar
    val name: TextChar
    val shipmentNumber: TextChar
    val email: TextChar
    val comment: TextChar
    /**
     * значение в секундах
     */
    val measurePeriod: IntChar
    val firstJournalIndex: IntChar
    /**
     * text in style MeasureCount out of MeasureMaxCount
     */
    val journalSize: TextChar // from MeasureCount and MeasureMaxCount to text "x out of y"
    /**
     * maximum number of elements in journal
     */
    val journalVolume: IntChar // MeasureMaxCount
    /**
     * index of the last measure in the journal that exceeded sensor range
     */
    val lastExceedIndex: IntChar
    val lastInvalidIndex: IntChar
    /**
     * bool: 0 is false, other values are true
     */
    val isRingMode: ByteChar
    /**
     * state: (0 .. 8), other values are unknown
     */
    val missionState: ByteChar
    /**
     * launch time with its timezone offset in 15 minute steps
     */
    val launchTime: DateChar
    /**
     * uint8 flags, shown in hex
     */
    val errorFlags: ByteChar
    /**
     * Built from the last eight header bytes (offsets 933 and 937) as an inclusive start..end
     * range of two uint32 values.
     */
    val intervalRange: UIntRange
    /** [0 .. channelNum)*/
    val channels: List<ChannelChar>

    /**
     * set of DataChar to be shown to user
     */
    val charList: List<DataChar> get() {
        val list = mutableListOf<DataChar>()
        // Sets the display order. journalVolume, firstJournalIndex, lastExceedIndex,
        // lastInvalidIndex, errorFlags and intervalRange are parsed but not added here.
        list.addAll(listOf(vendor, post, phone, name, shipmentNumber, email, comment, launchTime, measurePeriod, journalSize, isRingMode, missionState, channelNum))
        list.addAll(channels)

        return list
    }

    object Static {
        /**
         * The 941 bytes are 1 + 7×128 + 8 + 6×4 + 4 + 8. For example, three channels need 941 + 3
         * × ChannelInfo.Static.expectedSize() bytes. The init block rejects any other size.
         */
        fun expectedSize(chCount: UByte): Int {
            // header: channel count, 7 text areas of 128 bytes, launch time, 6 uint32, 4 single bytes, interval range
            return ChannelInfo.Static.expectedSize() * chCount.toInt() + 941
        }


    }

    init {
        var thisFrom = 0
        // Byte 0 must exist before the channel count can be read, so an empty array is rejected
        // first.
        if (source.isEmpty()) {
            throw Exception("Failed to create MissionInfo; can't get header ${source.size}")
        }
        val channels_count = source[thisFrom].toUByte()
        // The total length must match the count exactly. Shorter arrays would make the
        // fixed-offset reads below go out of range, and longer ones would leave trailing bytes
        // unparsed.
        if (source.size != Static.expectedSize(channels_count)) {
            throw Exception("Failed to create MissionInfo; incorrect sensors source size ${source.size} for channel num $channels_count")
        }
        channelNum = ByteChar(DataChar.Keys.ChannelNum, source[thisFrom].toUByte())
        thisFrom++
        vendor = TextChar(DataChar.Keys.Vendor, source.getString(thisFrom))
        thisFrom += 128
        post = TextChar(DataChar.Keys.Post, source.getString(thisFrom))
        thisFrom += 128
        phone = TextChar(DataChar.Keys.Phone, source.getString(thisFrom))
        thisFrom += 128
        name = TextChar(DataChar.Keys.Name1, source.getString(thisFrom))
        thisFrom += 128
        shipmentNumber = TextChar(DataChar.Keys.ShipmentNumber, source.getString(thisFrom))
        thisFrom += 128
        email = TextChar(DataChar.Keys.Email, source.getString(thisFrom))
        thisFrom += 128
        comment = TextChar(DataChar.Keys.Comment, source.getString(thisFrom))
        thisFrom += 128
        // launch time is stored here, its timezone byte follows the mission state
        val launchTimeFrom = thisFrom
        thisFrom += Long.SIZE_BYTES
        measurePeriod = IntChar(DataChar.Keys.MeasurePeriod, source.getUInt(thisFrom), App.res.getString(R.string.value_unit_sec))
        thisFrom += Int.SIZE_BYTES
        firstJournalIndex = IntChar(DataChar.Keys.FirstJournalIndex, source.getUInt(thisFrom))
        thisFrom += Int.SIZE_BYTES
        // The measure count is at offset 913 and the maximum count at 917. Both are joined around
        // the localized separator, giving text such as "120 out of 4000". The maximum is also kept
        // numerically in journalVolume.
        journalSize = TextChar(DataChar.Keys.MeasureCount, "${source.getUInt(thisFrom)} ${App.res.getString(R.string.journal_out_of)} ${source.getUInt(thisFrom + UInt.SIZE_BYTES)}")
        journalVolume = IntChar(DataChar.Keys.MeasureMaxCount, source.getUInt(thisFrom + UInt.SIZE_BYTES))
        thisFrom += 2 * UInt.SIZE_BYTES
        lastExceedIndex = IntChar(DataChar.Keys.LastExceedIndex, source.getUInt(thisFrom))
        thisFrom += UInt.SIZE_BYTES
        lastInvalidIndex = IntChar(DataChar.Keys.LastInvalid, source.getUInt(thisFrom))
        thisFrom += UInt.SIZE_BYTES
        // The label is chosen from the raw byte. Only 0 gives the "false" string; any other value,
        // for example 1 or 255, gives the "true" string.
        isRingMode = ByteChar(DataChar.Keys.RingMode, source[thisFrom].toUByte(), { it?.let {
            App.res.getString(if (it == 0u.toUByte()) R.string.ring_mode_false else R.string.ring_mode_true)
        } })
        thisFrom += 1
        missionState = ByteChar(DataChar.Keys.MissionState, source[thisFrom].toUByte(), { it?.let {
            // The raw state number is passed to every string as a format argument, so even an
            // unknown value such as 12 can still appear in the text.
            when (it.toInt()) {
                0 -> App.res.getString(R.string.value_mission_clear, it.toInt())
                1 -> App.res.getString(R.string.value_mission_waiting, it.toInt())
                2 -> App.res.getString(R.string.value_mission_countdown, it.toInt())
                3 -> App.res.getString(R.string.value_mission_running, it.toInt())
                4 -> App.res.getString(R.string.value_mission_stoppedByUser, it.toInt())
                5 -> App.res.getString(R.string.value_mission_journalFull, it.toInt())
                6 -> App.res.getString(R.string.value_mission_clockError, it.toInt())
                7 -> App.res.getString(R.string.value_mission_memoryError, it.toInt())
                8 -> App.res.getString(R.string.value_mission_watchdog, it.toInt())

                else -> App.res.getString(R.string.value_mission_unknown, it.toInt())
            }
        } })
        thisFrom += 1
        // Reads the 8-byte launch time from the saved offset together with the signed timezone
        // byte at offset 931.
        launchTime = DateChar(DataChar.Keys.LaunchTime, source.getLong(launchTimeFrom), source[thisFrom])
        thisFrom += 1
        // The flags are shown as uppercase hex with no padding. For example, 10 becomes "A" and
        // 255 becomes "FF".
        errorFlags = ByteChar(DataChar.Keys.ErrorFlags, source[thisFrom].toUByte(), { it?.toString(16)?.uppercase() })
        thisFrom += 1
        intervalRange = source.getUInt(thisFrom)..source.getUInt(thisFrom + UInt.SIZE_BYTES)

        thisFrom += 2 * UInt.SIZE_BYTES
        val tempChannels = mutableListOf<ChannelChar>()
        // Channel i is sliced from offset 941 + i × ChannelInfo.Static.expectedSize(), and its
        // index is passed along. The earlier size check guarantees that every slice is complete.
        repeat (channels_count.toInt()) { ch_ind ->
            val ch_size = ChannelInfo.Static.expectedSize()
            tempChannels.add(ChannelChar(DataChar.Keys.Sensor, ChannelInfo(source.sliceArray(thisFrom until thisFrom + ch_size), ch_ind)))
            thisFrom += ch_size
        }
        channels = tempChannels
    }

    /**
     * Treats the signed byte as a count of 15-minute steps. For example, 12 gives 10800 s and the
     * id "UTC+03:00", while -20 gives "UTC-05:00". ZoneOffset only accepts ±18 h, so only inputs
     * from -72 to 72 are accepted.
     */
    private fun getTimezoneName(input: Byte): String {

        val count = input.toInt()
        val tzOffset = ZoneOffset.ofTotalSeconds(count * 15 * 60)
        val tz = ZoneId.ofOffset("UTC", tzOffset)
        return tz.id
    }

}
