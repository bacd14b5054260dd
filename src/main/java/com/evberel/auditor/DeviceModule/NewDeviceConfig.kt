/*
 * Holds one named device-configuration template and persists it in SharedPreferences. Each field
 * is stored under "<menuName>_<key>", and each integer field also gets a "_valid" boolean that
 * marks it as set. The set "names_deviceConfig" lists every saved template name. fromPreferences
 * rebuilds all templates from that set, saveAsTemplate writes one template and adds its name, and
 * select/deselect change only the stored selection flag. addValue and valueIsInBounds work on raw
 * text: one stores it, the other checks that integer fields lie between 0 and maxIntegerLimit.
 */
package com.evberel.auditor.DeviceModule

import android.content.SharedPreferences

/**
 * menuName is immutable, all other fields are mutable
 */
class NewDeviceConfig(var readPassword: String? = null, var writePassword: String? = null, var userLabel: String? = null, var disconnectAdvDuration: UInt? = null, var autoAdvDuration: UInt? = null, var autoAdvPeriod: UInt? = null, val menuName: String = "undefined", var selected: Boolean = false) {

    /**
     * sets the field named by key, throws on an unrecognised key
     */
    @Throws(Exception::class)
    fun addValue(key: String, value: String) {
        when (key) {
            Keys.readPassword -> readPassword = value
            Keys.writePassword -> writePassword = value
            Keys.userLabel -> userLabel = value
            // Text that is not a non-negative integer stores null instead of throwing; only a key
            // outside this list throws.
            Keys.disconnectAdvDuration -> disconnectAdvDuration = value.toUIntOrNull()
            Keys.autoAdvDuration -> autoAdvDuration = value.toUIntOrNull()
            Keys.autoAdvPeriod -> autoAdvPeriod = value.toUIntOrNull()
            else -> throw Exception("Unrecognised key $key")
        }
    }

    /**
     * These strings are also the suffixes of the preference keys. For example, template "A" stores
     * its read password under "A_readPassword".
     */
    object Keys {
        const val readPassword = "readPassword"
        const val writePassword = "writePassword"
        const val disconnectAdvDuration = "disconnectAdvDuration"
        const val autoAdvDuration = "autoAdvDuration"
        const val autoAdvPeriod = "autoAdvPeriod"
        const val userLabel = "userLabel"
    }
    /**
     * maxIntegerLimit: maximum duration in seconds for integer values
     */
    companion object {
        const val maxIntegerLimit: Int = 12 * 60 * 60
        @Throws(Exception::class)
        fun fromPreferences(preferences: SharedPreferences): List<NewDeviceConfig> {
            // A missing name set throws. An empty set yields an empty list.
            val nameList = preferences.getStringSet("names_deviceConfig", null) ?: throw Exception("Failed to get nameList_deviceConfig")
            val tempList = mutableListOf<NewDeviceConfig>()
            nameList.forEach { name ->
                tempList.add(
                    NewDeviceConfig(
                        preferences.getString("${name}_${Keys.readPassword}", null),
                        preferences.getString("${name}_${Keys.writePassword}", null),
                        preferences.getString("${name}_${Keys.userLabel}", null),
                        preferences.getBoolean("${name}_${Keys.disconnectAdvDuration}_valid", false).let { if (it) {
                            preferences.getInt("${name}_${Keys.disconnectAdvDuration}", -1).toUInt()
                        } else null },
                        preferences.getBoolean("${name}_${Keys.autoAdvDuration}_valid", false).let { if (it) {
                            preferences.getInt("${name}_${Keys.autoAdvDuration}", -1).toUInt()
                        } else null },
                        preferences.getBoolean("${name}_${Keys.autoAdvPeriod}_valid", false).let { if (it) {
                            preferences.getInt("${name}_${Keys.autoAdvPeriod}", -1).toUInt()
                        } else null },
                        name,
                        preferences.getBoolean("${name}_selected_deviceConfig", false)
                    )
                )
            }
            return tempList
        }

        /**
         * Only the three integer keys are checked. For them, "43200" passes, while "43201", "-1"
         * and non-numeric text fail. Every other key, including unknown ones, returns true.
         */
        fun valueIsInBounds(key: String, value: String): Boolean {
            when (key) {
                Keys.disconnectAdvDuration,
                Keys.autoAdvDuration,
                Keys.autoAdvPeriod -> {
                    return value.toUIntOrNull()?.let { it <= maxIntegerLimit.toUInt() } ?: false
                }
                else -> {
                    return true
                }
            }
        }
    }


    /**
     * Overwrites every stored value of this template under its menuName, then makes sure the name
     * is in the shared name set, all in one edit.
     */
    fun saveAsTemplate(preferences: SharedPreferences) {
        preferences.edit().apply {
            putString("${menuName}_${Keys.readPassword}", readPassword)
            putString("${menuName}_${Keys.writePassword}", writePassword)
            putString("${menuName}_${Keys.userLabel}", userLabel)
            // A null value writes no int and sets its "_valid" flag to false. Any older stored int
            // then stays in place, but fromPreferences ignores it because of the flag.
            disconnectAdvDuration?.let { putInt("${menuName}_${Keys.disconnectAdvDuration}", it.toInt()) }
            putBoolean("${menuName}_${Keys.disconnectAdvDuration}_valid", disconnectAdvDuration != null)
            autoAdvDuration?.let { putInt("${menuName}_${Keys.autoAdvDuration}", it.toInt()) }
            putBoolean("${menuName}_${Keys.autoAdvDuration}_valid", autoAdvDuration != null)
            autoAdvPeriod?.let { putInt("${menuName}_${Keys.autoAdvPeriod}", it.toInt()) }
            putBoolean("${menuName}_${Keys.autoAdvPeriod}_valid", autoAdvPeriod != null)
            putBoolean("${menuName}_selected_deviceConfig", selected)
            //writeNameList
            var nameSet = preferences.getStringSet("names_deviceConfig", null)?.toHashSet()
            nameSet = if (nameSet == null) {
                hashSetOf(menuName)
            } else if (!nameSet.contains(menuName)) {
                nameSet.add(menuName)
                nameSet
            } else {
                nameSet
            }
            putStringSet("names_deviceConfig", nameSet)

            // apply commits asynchronously, so an immediate read through the same
            // SharedPreferences instance already sees the new values.
            apply()
        }
    }

    fun select(preferences: SharedPreferences) {

        // Writes to preferences only when the flag actually changes, so a repeated call is a
        // no-op.
        if (!selected) {
            preferences.edit().apply {
                putBoolean("${menuName}_selected_deviceConfig", true)
                apply()
            }
            selected = true
        }
    }
    /**
     * Mirrors select: clears the stored flag and the field only when the template is currently
     * selected.
     */
    fun deselect(preferences: SharedPreferences) {
        if (selected) {
            preferences.edit().apply {
                putBoolean("${menuName}_selected_deviceConfig", false)
                apply()
            }
            selected = false
        }
    }

    override fun toString(): String {
        return menuName
    }

}
