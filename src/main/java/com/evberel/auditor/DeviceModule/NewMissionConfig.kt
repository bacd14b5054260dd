/*
 * Holds the settings for a new device mission: user text fields, timing and journal options, and a
 * list of per-channel (high, low) float pairs. Form input arrives through addValue, keyed by the
 * label strings in Keys, and can be checked first with valueIsInBounds. getByteArray packs the
 * settings for a given protocol version. saveAsTemplate and fromPreferences store and rebuild
 * named copies in SharedPreferences. The companion's channelNum is shared by all instances and
 * must be set before journal-volume limits are computed, or the `!!` in getMaxJournalVolume
 * throws.
 */
package com.evberel.auditor.DeviceModule

import android.content.SharedPreferences
import android.text.TextUtils
import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.getByteArray
import com.evberel.auditor.toByteArray
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import timber.log.Timber

class NewMissionConfig {
    // User info
    var vendor: String? = null
    var post: String? = null
    var phone: String? = null
    var name: String? = null
    var shipmentNumber: String? = null
    var email: String? = null
    var comment: String? = null

    // Config
    var launchTime: ULong? = null
    var measurePeriod: UInt? = null
    var journalVolume: UInt? = null
    var isRingMode: Boolean? = null

    // Channels
    var sensorsInfo: MutableList<Pair<Float, Float>> = mutableListOf()

    // Template helpers
    var menuName: String = "undefined"
    var selected = false

    // Internal stuff
    var version: UShort? = null
    /**
     * Read position for getNextChannelInfo, which wraps it back to 0 once it reaches the list
     * size.
     */
    private var channelInfoIndex = 0

    /**
     * Keys holds resource label texts, so callers pass the same localized label shown in the form.
     * Any other key throws. A bad launchTime quietly becomes null, while a bad measurePeriod,
     * journalVolume or isRingMode throws.
     */
    fun addValue(key: String, value: String) {
        when (key) {
            Keys.vendor -> {
                vendor = value
            }
            Keys.post -> {
                post = value
            }
            Keys.phone -> {
                phone = value
            }
            Keys.name -> {
                name = value
            }
            Keys.shipmentNumber -> {
                shipmentNumber = value
            }
            Keys.email -> {
                email = value
            }
            Keys.comment -> {
                comment = value
            }
            Keys.launchTime -> {
                launchTime = value.toULongOrNull()
            }
            Keys.measurePeriod -> {
                measurePeriod = value.toUIntOrNull() ?: throw Exception("Can't cast value to UInt")
            }
            Keys.journalVolume -> {
                // The elvis belongs to the else branch. An empty string gives null, which
                // getJournalVolume later turns into the protocol maximum. Non-numeric text such as
                // "abc" throws.
                journalVolume = if(value == "") null else value.toUIntOrNull() ?: throw Exception("Can't cast value to UInt")
            }
            Keys.isRingMode -> {
                isRingMode =
                    value.toBooleanStrictOrNull() ?: throw Exception("Can't cast value to Boolean")
            }
            else -> {
                throw Exception("Unrecognised key $key")
            }
        }
    }

    fun addSensorInfo(high: Float, low: Float) {
        sensorsInfo.add(Pair(high, low))
    }

    /**
     * A missing launch time is sent as Long.MIN_VALUE reinterpreted as unsigned, which is 2^63.
     */
    fun getLaunchTime(): ULong = launchTime ?: Long.MIN_VALUE.toULong()

    /**
     * The fallback calls getMaxJournalVolume, so channelNum must be set whenever journalVolume is
     * null.
     */
    fun getJournalVolume(protocolVersion: UShort): UInt = journalVolume ?: getMaxJournalVolume(protocolVersion)

    /**
     * Returns null if any text field, measurePeriod or isRingMode is unset. launchTime and
     * journalVolume may be null because both have fallbacks.
     */
    fun getByteArray(protocolVersion: UShort): ByteArray? {
        if (
                vendor == null ||
                post == null ||
                phone == null ||
                name == null ||
                shipmentNumber == null ||
                email == null ||
                comment == null ||
                measurePeriod == null ||
                isRingMode == null
        ) {
            Timber.e("NewMissionConfig is not ready!")
            return null
        }

        // The field order here is the layout of the packed bytes. OffsetDateTime.now() is called
        // twice, once for the epoch seconds and once for the zone byte. The zone byte counts
        // quarter hours, e.g. +03:00 gives 180/15 = 12. The channel count is cut to one byte, so
        // 300 channels would be written as 44.
        var result =
            vendor!!.getByteArray() +
            post!!.getByteArray() +
            phone!!.getByteArray() +
            name!!.getByteArray() +
            shipmentNumber!!.getByteArray() +
            email!!.getByteArray() +
            comment!!.getByteArray() +
            OffsetDateTime.now().toEpochSecond().toULong().toByteArray() +
            getLaunchTime().toByteArray() +
            measurePeriod!!.toByteArray() +
            getJournalVolume(protocolVersion).toByteArray() +
            isRingMode!!.toByteArray() +
            byteArrayOf((OffsetDateTime.now().offset.totalSeconds / 60 / 15).toByte()) +
            byteArrayOf(sensorsInfo.size.toByte())
        // Each channel adds its first (high) value and then its second (low) value, in list order.
        for (s in sensorsInfo) {
            result += s.first.toByteArray() + s.second.toByteArray()
        }

        return result
    }

    /**
     * Every key is prefixed with the template name. Nullable numbers get a separate `_valid` flag,
     * since SharedPreferences cannot store a null primitive, and fromPreferences uses that flag to
     * restore null. isRingMode has no flag, so an unset value reads back as false.
     */
    fun saveAsTemplate(preferences: SharedPreferences, menuName: String = this.menuName) {
        with(preferences.edit()){
            putString("${menuName}_vendor", vendor)
            putString("${menuName}_post", post)
            putString("${menuName}_phone", phone)
            putString("${menuName}_name", name)
            putString("${menuName}_shipmentNumber", shipmentNumber)
            putString("${menuName}_email", email)
            putString("${menuName}_comment", comment)
            launchTime?.let { putLong("${menuName}_launchTime", it.toLong()) }
            putBoolean("${menuName}_launchTime_valid", launchTime != null)
            measurePeriod?.let { putInt("${menuName}_measurePeriod", it.toInt()) }
            putBoolean("${menuName}_measurePeriod_valid", measurePeriod != null)
            journalVolume?.let { putInt("${menuName}_journalVolume", it.toInt()) }
            putBoolean("${menuName}_journalVolume_valid", journalVolume != null)
            isRingMode?.let { putBoolean("${menuName}_isRingMode", it) }
            putBoolean("${menuName}_selected", selected)
            putInt("${menuName}_channelCount", sensorsInfo.size)
            for((i, channel) in sensorsInfo.withIndex()) {
                Timber.e("Storing ${channel.first} and ${channel.second} at $i")
                putFloat("${menuName}_channel${i}_up", channel.first)
                putFloat("${menuName}_channel${i}_down", channel.second)
            }

            // The set returned by getStringSet must not be modified, so it is copied before
            // menuName is added. Saving under an existing name overwrites that template's keys.
            val nameList = (preferences.getStringSet("names", null)?.let { HashSet(it) }?.apply { add(menuName) } ?: hashSetOf(menuName))
            putStringSet("names", nameList)
            apply()
        }
        // Set after the write, so later select and deselect calls use the name just saved under.
        this.menuName = menuName
    }

    /**
     * Writes only when the state changes and touches only this template's flag, so other selected
     * templates stay selected.
     */
    fun select(preferences: SharedPreferences) {
        if (selected) return
        preferences.edit().also {
            it.putBoolean("${menuName}_selected", true)
        }.apply()
        selected = true
    }

    fun deselect(preferences: SharedPreferences) {
        if (!selected) return
        preferences.edit().also {
            it.putBoolean("${menuName}_selected", false)
        }.apply()
        selected = false
    }

    //dunder methods
    override fun toString(): String {
        return menuName
    }

    object Keys {
        val vendor = App.res.getString(R.string.label_text_company)
        val post = App.res.getString(R.string.label_text_post)
        val phone = App.res.getString(R.string.label_text_phone)
        val name = App.res.getString(R.string.label_text_product)
        val shipmentNumber = App.res.getString(R.string.label_text_partyNumber)
        val email = App.res.getString(R.string.label_text_email)
        val comment = App.res.getString(R.string.label_text_comment)

        val launchTime = App.res.getString(R.string.input_label_launch_time)
        val measurePeriod = App.res.getString(R.string.input_label_measure_period)
        val journalVolume = App.res.getString(R.string.input_label_journal_volume)
        val isRingMode = App.res.getString(R.string.input_label_ring_mode)
    }

    companion object {
        var channelNum: Int? = null

        /**
         * measurePeriod must be 5 to 43200 (720 * 60): "4" fails, "43200" passes. An empty
         * journalVolume passes because it means the maximum. A non-empty one needs a non-negative
         * channelNum and must not exceed getMaxJournalVolume. Any other key only needs
         * TextUtils.isDigitsOnly.
         */
        fun valueIsInBounds(key: String, value: String, protocolVersion: UShort): Boolean {
            when(key) {
                Keys.measurePeriod -> {
                    val x = value.toUIntOrNull() ?: return false
                    return x >= 5u && x <= 720u * 60u
                }
                Keys.journalVolume -> {
                    if(value == "") return true
                    val chan = channelNum ?: return false
                    if(chan < 0){
                        Timber.e("Channel num $chan below zero!")
                        return false
                    }

                    val maxVal = getMaxJournalVolume(protocolVersion)
                    val enteredVal = value.toUIntOrNull() ?: return false
                    return enteredVal <= maxVal
                }
                else -> {
                    return TextUtils.isDigitsOnly(value)
                }
            }
        }

        /**
         * until counts whole days, so 63 days and 23 hours ahead gives 63 and passes. Past dates
         * give negative counts and also pass.
         */
        fun launchDateInBounds(date: OffsetDateTime): Boolean {
            val daysDiff = OffsetDateTime.now().until(date, ChronoUnit.DAYS)
            return daysDiff < 64
        }

        /**
         * Each stored record takes channelNum * 2 + 2 units of the budget. For protocol 1 with 3
         * channels: 4048 / 8 = 506 records, times 20 gives 10120. Any other version: 4040 / 8 =
         * 505, times 24 gives 12120. A null channelNum throws here.
         */
        fun getMaxJournalVolume(protocolVersion: UShort): UInt {
            if(protocolVersion.toInt() == 1){
                val portUsage = channelNum!! * 2 + 2
                val maxPorts = 4048.floorDiv(portUsage)

                return (20 * maxPorts).toUInt()
            } else {
                val portUsage = channelNum!! * 2 + 2
                val maxPorts = 4040.floorDiv(portUsage)

                return (24 * maxPorts).toUInt()
            }
        }

        /**
         * Throws if no "names" set has been saved yet. Each listed name is rebuilt with the
         * private constructor, so the loaded configs carry the given version.
         */
        fun fromPreferences(preferences: SharedPreferences, version: UShort): List<NewMissionConfig> {
            val nameList = preferences.getStringSet("names", null) ?: throw Exception("Failed to get nameList")
            val result = mutableListOf<NewMissionConfig>()
            for(name in nameList){
                val config = NewMissionConfig(version)
                val vendor = preferences.getString("${name}_vendor", null)
                val post = preferences.getString("${name}_post", null)
                val phone = preferences.getString("${name}_phone", null)
                val itemName = preferences.getString("${name}_name", null)
                val shipmentNumber = preferences.getString("${name}_shipmentNumber", null)
                val email = preferences.getString("${name}_email", null)
                val comment = preferences.getString("${name}_comment", null)
                // The -1 default is never kept on its own: when the `_valid` flag is false or
                // missing, the value is replaced with null.
                var launchTime: ULong? = preferences.getLong("${name}_launchTime", -1L).toULong()
                if(!preferences.getBoolean("${name}_launchTime_valid", false)) launchTime = null
                var measurePeriod: UInt? = preferences.getInt("${name}_measurePeriod", -1).toUInt()
                if(!preferences.getBoolean("${name}_measurePeriod_valid", false)) measurePeriod = null
                var journalVolume: UInt? = preferences.getInt("${name}_journalVolume", -1).toUInt()
                if(!preferences.getBoolean("${name}_journalVolume_valid", false)) journalVolume = null
                val isRingMode = preferences.getBoolean("${name}_isRingMode", false)
                val selected = preferences.getBoolean("${name}_selected", false)

                // A missing channel count reads as -1, so the loop runs zero times and the config
                // has no channels. Missing channel values read as 0.
                val channelCount = preferences.getInt("${name}_channelCount", -1)
                for(i in 0 until channelCount){
                    val channelUpper = preferences.getFloat("${name}_channel${i}_up", 0.0f)
                    val channelBottom = preferences.getFloat("${name}_channel${i}_down", 0.0f)
                    Timber.e("Reading $channelUpper and $channelBottom at $i")
                    config.addSensorInfo(channelUpper, channelBottom)
                }

                config.vendor = vendor
                config.post = post
                config.phone = phone
                config.name = itemName
                config.shipmentNumber = shipmentNumber
                config.email = email
                config.comment = comment
                config.launchTime = launchTime
                config.measurePeriod = measurePeriod
                config.journalVolume = journalVolume
                config.isRingMode = isRingMode
                config.menuName = name
                config.selected = selected

                result.add(config)
            }
            return result
        }
    }

    /**
     * Objects built here keep menuName "undefined", version null and selected false until
     * saveAsTemplate or the caller changes them.
     */
    constructor(vendor: String?, post: String?, phone: String?, name: String?, shipmentNumber: String?, email: String?, comment: String?, launchTime: ULong, measurePeriod: UInt, journalVolume: UInt, isRingMode: Boolean, sensorList: List<Pair<Float, Float>>) {
        this.vendor = vendor
        this.post = post
        this.phone = phone
        this.name = name
        this.shipmentNumber = shipmentNumber
        this.email = email
        this.comment = comment
        this.launchTime = launchTime
        this.measurePeriod = measurePeriod
        this.journalVolume = journalVolume
        this.isRingMode = isRingMode
        this.sensorsInfo = sensorList.toMutableList()
    }

    /**
     * Used only by fromPreferences, which then fills the fields one by one.
     */
    private constructor(version: UShort) {
        this.version = version
    }

    /**
     * Циклически по очереди выдает значения в "канал"
     */
    fun getNextChannelInfo(): Pair<Float, Float> {
        // An empty list gives (NaN, NaN) and leaves the index unchanged.
        if(sensorsInfo.size == 0) return Pair(Float.NaN, Float.NaN)
        // The index is reset before reading rather than after incrementing, so a list that shrank
        // since the last call cannot be indexed out of range. With two channels, calls return
        // items 0, 1, 0, 1, and so on.
        if(channelInfoIndex >= sensorsInfo.size) {
            channelInfoIndex = 0
        }
        val result = sensorsInfo[channelInfoIndex]
        channelInfoIndex++
        return result
    }
}
