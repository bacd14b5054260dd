/*
 * Holds one named device configuration (two password strings, three optional unsigned durations
 * and a selected flag) and moves it between text input, SharedPreferences and bytes. addValue
 * fills the fields key by key, and valueIsInBounds checks the durations. saveAsTemplate writes
 * every field under keys prefixed with menuName and adds that name to the "names_deviceConfig"
 * set. fromPreferences walks that set to rebuild one object per saved name. getBytes packs the
 * fields into one array once all three durations are set.
 */
package com.evberel.auditor.ui.main.data

import android.content.SharedPreferences

import com.evberel.auditor.getByteArray
import com.evberel.auditor.toByteArray

class NewDeviceConfig constructor(
    var readPassword: String = "",
    var writePassword: String = "",
    var disconnectAdvDuration: UInt? = null,
    var autoAdvDuration: UInt? = null,
    var autoAdvPeriod: UInt? = null,
    val menuName: String,
    var selected: Boolean
) {
    /**
     * These suffixes are joined to menuName with an underscore to form preference keys, so menu
     * "A" gives "A_readPassword".
     */
    object Keys {
        const val userLabel = "userLabel"
        const val readPassword = "readPassword"
        const val writePassword = "writePassword"
        const val disconnectAdvDuration = "disconnectAdvDuration"
        const val autoAdvDuration = "autoAdvDuration"
        const val autoAdvPeriod = "autoAdvPeriod"
    }

    /**
     * Text that toUIntOrNull rejects, such as "-5", sets the duration to null instead of failing;
     * any key not matched here throws.
     */
    fun addValue(key: String, value: String) = when(key) {
        Keys.readPassword-> {
            readPassword = value
        }
        Keys.writePassword -> {
            writePassword = value
        }
        Keys.disconnectAdvDuration -> {
            disconnectAdvDuration = value.toUIntOrNull()
        }
        Keys.autoAdvDuration -> {
            autoAdvDuration = value.toUIntOrNull()
        }
        Keys.autoAdvPeriod -> {
            autoAdvPeriod = value.toUIntOrNull()
        }
        else -> {
            throw Exception("Unrecognised key $key")
        }
    }

    /**
     * SharedPreferences has no unsigned type, so toInt stores 4294967295U as -1 and toUInt in
     * fromPreferences restores it. The _valid boolean records a null duration, which getInt cannot
     * express.
     */
    fun saveAsTemplate(preferences: SharedPreferences) {
        preferences.edit()
            .putString("${menuName}_${Keys.readPassword}", readPassword)
            .putString("${menuName}_${Keys.writePassword}", writePassword)
            .apply {
                if (disconnectAdvDuration != null) {
                    putInt("${menuName}_${Keys.disconnectAdvDuration}", disconnectAdvDuration!!.toInt())
                }
                putBoolean("${menuName}_${Keys.disconnectAdvDuration}_valid", disconnectAdvDuration != null)
            }
            .apply {
                if (autoAdvDuration != null) {
                    putInt("${menuName}_${Keys.autoAdvDuration}", autoAdvDuration!!.toInt())
                }
                putBoolean("${menuName}_${Keys.autoAdvDuration}_valid", autoAdvDuration != null)
            }
            .apply {
                if (autoAdvPeriod != null) {
                    putInt("${menuName}_${Keys.autoAdvPeriod}", autoAdvPeriod!!.toInt())
                }
                putBoolean("${menuName}_${Keys.autoAdvPeriod}_valid", autoAdvPeriod != null)
            }
            .putBoolean("${menuName}_selected_deviceConfig", selected)
            .run {
                // The set returned by getStringSet must not be changed in place, so it is copied
                // before the name is added.
                var set = preferences.getStringSet("names_deviceConfig", null)?.let { HashSet(it) }
                if (set == null) {
                    set = hashSetOf(menuName)
                } else {
                    if (!set.contains(menuName)) {
                        set.add(menuName)
                    }
                }
                putStringSet("names_deviceConfig", set)
            }
            .apply()
    }

    /**
     * Skips the write when already selected; only the selected flag is persisted, and the other
     * fields keep their last saved values.
     */
    fun select(preferences: SharedPreferences) {
        if (selected) return
        preferences.edit().putBoolean("${menuName}_selected_deviceConfig", true).apply()
        this.selected = true
    }

    fun deselect(preferences: SharedPreferences) {
        if (!selected) return
        preferences.edit().putBoolean("${menuName}_selected_deviceConfig", false).apply()
        this.selected = false
    }

    override fun toString(): String {
        return menuName
    }

    /**
     * Returns null until all three durations are set. Otherwise the bytes are read password, write
     * password, then the three durations in declared order.
     */
    fun getBytes(): ByteArray? = if(
        disconnectAdvDuration == null
        || autoAdvDuration == null
        || autoAdvPeriod == null
    ) null else readPassword.getByteArray() +
            writePassword.getByteArray() +
            disconnectAdvDuration!!.toByteArray() +
            autoAdvDuration!!.toByteArray() +
            autoAdvPeriod!!.toByteArray()

    companion object {
        fun fromPreferences(preferences: SharedPreferences): List<NewDeviceConfig> {
            // Throws if no configuration was ever saved. The list follows the set's iteration
            // order.
            val nameList = preferences.getStringSet("names_deviceConfig", null) ?: throw Exception("Failed to get nameList_deviceConfig")

            return nameList.map {
                // A duration is read only when its _valid flag is true; otherwise it stays null.
                NewDeviceConfig(
                    preferences.getString("${it}_${Keys.readPassword}", "") ?: "",
                    preferences.getString("${it}_${Keys.writePassword}", "") ?: "",
                    if (preferences.getBoolean("${it}_${Keys.disconnectAdvDuration}_valid", false)) preferences.getInt("${it}_${Keys.disconnectAdvDuration}", -1).toUInt() else null,
                    if (preferences.getBoolean("${it}_${Keys.autoAdvDuration}_valid", false)) preferences.getInt("${it}_${Keys.autoAdvDuration}", -1).toUInt() else null,
                    if (preferences.getBoolean("${it}_${Keys.autoAdvPeriod}_valid", false)) preferences.getInt("${it}_${Keys.autoAdvPeriod}", -1).toUInt() else null,
                    it,
                    preferences.getBoolean("${it}_selected_deviceConfig", false)
                )
            }
        }

        // A duration must parse as UInt and be at most 24 × 60 × 30 = 43200, so "43200" passes
        // while "43201" and "-1" fail. Other keys, both passwords included, always pass.
        fun valueIsInBounds(key: String, value: String) : Boolean = when (key) {
            Keys.disconnectAdvDuration -> {
                val minutes = value.toUIntOrNull()
                if (minutes != null)
                    minutes <= 24U * 60U * 30U
                else false
            }
            Keys.autoAdvDuration -> {
                val minutes = value.toUIntOrNull()
                if (minutes != null)
                    minutes <= 24U * 60U * 30U
                else false
            }
            Keys.autoAdvPeriod -> {
                val minutes = value.toUIntOrNull()
                if (minutes != null)
                    minutes <= 24U * 60U * 30U
                else false
            }
            else -> true
        }
    }
}
