/*
 * Holds one device recording setup (start mode and time, reading period, journal size and ring
 * mode, text fields and per-channel alarm thresholds) and keeps named copies of it in the app's
 * shared preferences. save, load and delete read and write a flat set of keys built from the
 * group, the config name and a field suffix. A stored name set and a selected name track which
 * configs exist and which one is current. A config can also be filled from a MissionInfo with set,
 * aligned to a device's channel list with overlayDeviceCurrentChannels, and encoded as tagged
 * bytes with toBlePayload. saveIfDiff and setToSelectedState work as a pair: the first persists
 * edits and marks them selected, and the second restores the selected config or falls back to the
 * device.
 */
package com.evberel.auditor.DeviceModule

import androidx.core.content.edit
import com.evberel.auditor.App
import com.evberel.auditor.FloatRange
import com.evberel.auditor.UnixTime
import com.evberel.auditor.getByteArray
import com.evberel.auditor.toByteArray
import java.time.OffsetDateTime

/**
 * Every field is in the primary constructor, so the data-class equality used by saveIfDiff
 * compares the name as well as every setting and the channel list.
 */
data class MissionConfig(
	private var fd_configName: String? = "",
	var startMode: StartMode          = Static.startModeDefault,	// Режим старта
	var dateTime:  UnixTime           = UnixTime(),			// Значение для StartMode.dateTime
	var interval:  UInt?              = Static.intervalDefault.toUInt(),    // Период снятия показаний
	var capacity:  UInt?              = null,               // Объем журнала
	var isRingMode: Boolean           = Static.isRingModeDefault,  // Режим работы журнала
	var channels:  MutableList<Channel> = mutableListOf(),   // Значения каналов

	// Прочее
	var company:     String? = null,
	var post:        String? = null,
	var phone:       String? = null,
	var product:     String? = null,
	var partyNumber: String? = null,
	var email:       String? = null,
	var comment:     String? = null
) {
	/**
	 * Stored by ordinal through startModeIndex, so reordering these entries changes what saved
	 * configs load as.
	 */
	enum class StartMode { curentDt, dateTime, withoutDt }

	val configName: String? get() = fd_configName

	/**
	 * Writes every field in one editor commit under keys "MissionConfig_<name>_<suffix>". A
	 * non-null argument renames the config first, and the name is added to the stored name set,
	 * which does nothing if it is already there. Returns false only when no name is known.
	 */
	fun save(name_: String? = null): Boolean {
		val pm = App.preferenceManager
		if (name_ != null) this.fd_configName = name_
		if (this.fd_configName == null) return false
		Static.addName(this.fd_configName!!)
		val key = Strings.group + "_" + this.fd_configName

		// Read before the edit so that stale per-channel keys can be removed below.
		val prevCount = pm.getInt(key + "_" + Strings.chCount, 0)
		pm.edit {
			putInt(key + "_" + Strings.startMode, startModeIndex)
			// An invalid time is stored as absence, which load turns back into its defaults.
			if (this@MissionConfig.dateTime.isValid) {
				putLong(key + "_" + Strings.dateTime, this@MissionConfig.dateTime.unix())
				putInt(key + "_" + Strings.timeZone, this@MissionConfig.dateTime.timeZone().toInt())
			} else {
				remove(key + "_" + Strings.dateTime)
				remove(key + "_" + Strings.timeZone)
			}
			// A null interval or capacity deletes its key, so load reads it back as null.
			if (this@MissionConfig.interval == null || putInt(key + "_" + Strings.interval, this@MissionConfig.interval!!.toInt()) == null)
				remove(key + "_" + Strings.interval)
			if (this@MissionConfig.capacity == null || putInt(key + "_" + Strings.capacity, this@MissionConfig.capacity!!.toInt()) == null)
				remove(key + "_" + Strings.capacity)
			putBoolean(key + "_" + Strings.isRingMode, this@MissionConfig.isRingMode)

			putString(key + "_" + Strings.company, this@MissionConfig.company)
			putString(key + "_" + Strings.post, this@MissionConfig.post)
			putString(key + "_" + Strings.phone, this@MissionConfig.phone)
			putString(key + "_" + Strings.product, this@MissionConfig.product)
			putString(key + "_" + Strings.partyNumber, this@MissionConfig.partyNumber)
			putString(key + "_" + Strings.email, this@MissionConfig.email)
			putString(key + "_" + Strings.comment, this@MissionConfig.comment)

			putInt(key + "_" + Strings.chCount, channels.size)
			channels.forEachIndexed { i, ch ->
				putInt(key + "_" + Strings.chType + "_" + i, ch.type.toInt())
				putFloat(key + "_" + Strings.chLow + "_" + i, ch.thresholds.l)
				putFloat(key + "_" + Strings.chHigh + "_" + i, ch.thresholds.h)
			}
			// Example: 4 channels were stored and 2 remain, so indexes 2 and 3 are removed and
			// load never sees them.
			for (i in channels.size ..< prevCount) {
				remove(key + "_" + Strings.chType + "_" + i)
				remove(key + "_" + Strings.chLow + "_" + i)
				remove(key + "_" + Strings.chHigh + "_" + i)
			}
		}
		return true
	}
	/**
	 * Returns false and changes nothing when the name is not in the stored name set. Otherwise it
	 * overwrites every field, using defaults for missing keys.
	 */
	fun load(name: String): Boolean {
		val pm = App.preferenceManager
		if (name !in Static.getNames()) return false
		val key = Strings.group + "_" + name
		this.fd_configName = name

		// A missing key gives -1, which the startModeIndex setter maps to the default mode.
		startModeIndex = pm.getInt(key + "_" + Strings.startMode, -1)
		// A missing time zone reads as Int.MIN_VALUE, which is outside the Byte range, so null is
		// passed.
		dateTime.setGlobalUnix(
			value = pm.getLong(key + "_" + Strings.dateTime, Long.MIN_VALUE),
			timeZone = (pm.getInt(key + "_" + Strings.timeZone, Int.MIN_VALUE)
				.takeIf{ it in Byte.MIN_VALUE.toInt()..Byte.MAX_VALUE.toInt() }?.toByte()))
		// Missing keys read as -1 and become null.
		interval = pm.getInt(key + "_" + Strings.interval, -1).let { if (it >= 0) it.toUInt() else null }
		capacity = pm.getInt(key + "_" + Strings.capacity, -1).let { if (it >= 0) it.toUInt() else null }
		isRingMode = pm.getBoolean(key + "_" + Strings.isRingMode, Static.isRingModeDefault)
		company = pm.getString(key + "_" + Strings.company, null)
		post = pm.getString(key + "_" + Strings.post, null)
		phone = pm.getString(key + "_" + Strings.phone, null)
		product = pm.getString(key + "_" + Strings.product, null)
		partyNumber = pm.getString(key + "_" + Strings.partyNumber, null)
		email = pm.getString(key + "_" + Strings.email, null)
		comment = pm.getString(key + "_" + Strings.comment, null)

		channels.clear()
		val count = pm.getInt(key + "_" + Strings.chCount, 0)
		repeat (count) { i ->
			val ch = Channel()
			// A type outside 0..255 leaves the Channel default of 0. Missing thresholds become
			// NaN, which toBlePayload skips.
			pm.getInt(key + "_" + Strings.chType + "_" + i, 0)
				.takeIf { it in 0..UByte.MAX_VALUE.toInt() }?.let { ch.type = it.toUByte() }
			ch.thresholds.l = pm.getFloat(key + "_" + Strings.chLow + "_" + i,   Float.NaN)
			ch.thresholds.h = pm.getFloat(key + "_" + Strings.chHigh + "_" + i, Float.NaN)
			channels.add(ch)
		}
		return true
	}
	/**
	 * Removes all keys of the named config (or of this one when no name is passed) and its entry
	 * in the name set, then resets this object's name to "". Returns false if the name is unknown.
	 */
	fun delete(name_: String? = null): Boolean {
		val pm = App.preferenceManager
		val name = name_ ?: this.fd_configName ?: return false
		if (name !in Static.getNames()) return false

		val key = Strings.group + "_" + name
		// Read before that key is removed, so every indexed channel entry can be found.
		val chCount = pm.getInt(key + "_" + Strings.chCount, 0)
		pm.edit {
			remove(key + "_" + Strings.startMode)
			remove(key + "_" + Strings.dateTime)
			remove(key + "_" + Strings.timeZone)
			remove(key + "_" + Strings.interval)
			remove(key + "_" + Strings.capacity)
			remove(key + "_" + Strings.isRingMode)

			remove(key + "_" + Strings.company)
			remove(key + "_" + Strings.post)
			remove(key + "_" + Strings.phone)
			remove(key + "_" + Strings.product)
			remove(key + "_" + Strings.partyNumber)
			remove(key + "_" + Strings.email)
			remove(key + "_" + Strings.comment)

			remove(key + "_" + Strings.chCount)
			repeat(chCount) { i ->
				remove(key + "_" + Strings.chType + "_" + i)
				remove(key + "_" + Strings.chLow + "_" + i)
				remove(key + "_" + Strings.chHigh + "_" + i)
			}
		}
		Static.removeName(name)
		this.fd_configName = ""
		return true
	}
	/**
	 * Restores defaults in place. The name becomes "" rather than null, so a later save() without
	 * an argument writes under the empty name.
	 */
	fun clear() {
		fd_configName = ""
		startMode = Static.startModeDefault
		dateTime.clear()
		interval = Static.intervalDefault.toUInt()
		capacity = null
		isRingMode = Static.isRingModeDefault
		channels.clear()
		company = null
		post = null
		phone = null
		product = null
		partyNumber = null
		email = null
		comment = null
	}
	/**
	 * Builds a reference copy: the stored config with this name, or the device values when the
	 * name is null; if the name is not stored, the copy stays at defaults. When the copy differs,
	 * this config is saved under the empty name, which names hides. The current name then becomes
	 * the selected one.
	 */
	fun saveIfDiff(dev: MissionInfo) {
		val temp = MissionConfig().apply { this@MissionConfig.fd_configName?.let { load(it) } ?: run { set(dev) } }
		if (temp != this) save("")
		if (Static.getSelectedName() != fd_configName) Static.setSelectedName(fd_configName)
	}
	/**
	 * Loads the selected config. If none is selected or it is no longer stored, it falls back to
	 * the device values.
	 */
	fun setToSelectedState(dev: MissionInfo) {
		if (Static.getSelectedName()?.let { load(it) } ?: false) return
		set(dev)
	}

	/**
	 * Leaves the name null so the result is not tied to a stored entry; missing raw values become
	 * false, 0 or NaN.
	 */
	fun set(dev: MissionInfo) {
		fd_configName = null
		startMode = StartMode.curentDt
		dateTime.clear()
		interval = dev.measurePeriod.rawValue
		capacity = dev.journalVolume.rawValue
		// Any nonzero raw byte means ring mode.
		isRingMode = dev.isRingMode.rawValue?.let{ it != 0U.toUByte() } ?: false
		company = dev.vendor.value
		post = dev.post.value
		phone = dev.phone.value
		product = dev.name.value
		partyNumber = dev.shipmentNumber.value
		email = dev.email.value
		comment = dev.comment.value
		channels.clear()
		for (ch in dev.channels) {
			channels.add(Channel().apply {
				type = ch.info.type.rawValue ?: 0U.toUByte()
				thresholds.l = ch.info.lowAlarmThreshold.rawValue ?: Float.NaN
				thresholds.h = ch.info.highAlarmThreshold.rawValue ?: Float.NaN
			})
		}
	}
	/**
	 * Makes the channel list match the device's length and types, keeping thresholds only where
	 * the type is unchanged. Example: stored types [1, 2, 3] and device types [1, 5] give index 1
	 * type 5 with fresh thresholds and drop index 2, so the result is false.
	 */
	fun overlayDeviceCurrentChannels(dev: SensorsInfo): Boolean {	// Возвращается false, если есть отличия
		var isMatch = true
		for ((i, chD) in dev.channels.withIndex()) {
			val newType = chD.info.type.rawValue ?: 0U.toUByte()
			if (i < channels.size) {
				if (channels[i].type != newType) {
					channels[i].type = newType
					channels[i].thresholds = FloatRange()
					isMatch = false
				}
			} else {
				channels.add(Channel(newType, FloatRange()))
				isMatch = false
			}
		}
		while (channels.size > dev.channels.size) {
			channels.removeAt(channels.lastIndex)
			isMatch = false
		}
		return isMatch
	}

	/**
	 * Encodes the config as a sequence of records. Each record starts with a tag byte (text and
	 * threshold records add a second index byte), followed by the value bytes. Optional fields and
	 * NaN thresholds are left out.
	 */
	fun toBlePayload(): ByteArray {
		if (interval == null) return byteArrayOf()
		// curentDt takes the time at encoding, and withoutDt an empty UnixTime.
		val dt = when(startMode) {
			StartMode.curentDt  -> UnixTime(OffsetDateTime.now())
			StartMode.dateTime  -> dateTime
			StartMode.withoutDt -> UnixTime()
		}
		// The tag 4 record always carries the current system time, whatever the start mode.
		return byteArrayOf() + (byteArrayOf(4) + OffsetDateTime.now().toEpochSecond().toByteArray()) +		// принудительно применяем время ДО настройки
				(byteArrayOf(9) + dt.unix().toByteArray()) +
				(byteArrayOf(10) + interval!!.toByteArray()) +
				(byteArrayOf(14) + isRingMode.toByteArray()) +
				byteArrayOf(15, dt.timeZone()) +
				(capacity?.let{ byteArrayOf(13) + it.toByteArray() } ?: byteArrayOf()) +
				(company?.let{ byteArrayOf(8, 0) + it.getByteArray(127) } ?: byteArrayOf()) +
				(post?.let{ byteArrayOf(8, 1) + it.getByteArray(127) } ?: byteArrayOf()) +
				(phone?.let{ byteArrayOf(8, 2) + it.getByteArray(127) } ?: byteArrayOf()) +
				(product?.let{ byteArrayOf(8, 3) + it.getByteArray(127) } ?: byteArrayOf()) +
				(partyNumber?.let{ byteArrayOf(8, 4) + it.getByteArray(127) } ?: byteArrayOf()) +
				(email?.let{ byteArrayOf(8, 5) + it.getByteArray(127) } ?: byteArrayOf()) +
				(comment?.let{ byteArrayOf(8, 6) + it.getByteArray(127) } ?: byteArrayOf()) +
				channels.flatMapIndexed { i, ch ->
					((if (ch.thresholds.l.isNaN()) byteArrayOf() else (byteArrayOf(30, i.toByte()) + ch.thresholds.l.toByteArray())) +
							(if (ch.thresholds.h.isNaN()) byteArrayOf() else (byteArrayOf(31, i.toByte()) + ch.thresholds.h.toByteArray()))).asList()
				}
	}
	/**
	 * Out-of-range values, including the -1 that load uses for a missing key, fall back to the
	 * default mode because the array access throws.
	 */
	var startModeIndex: Int
		get() = startMode.ordinal
		set(v) { startMode = try { StartMode.values()[v] } catch (e: ArrayIndexOutOfBoundsException) { Static.startModeDefault } }

	/**
	 * Keeps the set of stored names and the selected name under fixed keys in the same
	 * preferences.
	 */
	private object Static {
		val startModeDefault = StartMode.curentDt
		const val intervalDefault: Int = 60
		const val isRingModeDefault: Boolean = false

		// Копия, т.к. множество из SharedPreferences менять нельзя
		fun getNames(): MutableSet<String> = App.preferenceManager.getStringSet(Strings.group + "_" + Strings.namesList, mutableSetOf())!!.toMutableSet()
		// true, если успешно
		fun addName(name_: String): Boolean = getNames().let { if (it.add(name_)) { App.preferenceManager.edit { putStringSet(Strings.group + "_" + Strings.namesList, it) }; true } else false }
		// true, если успешно
		fun removeName(name_: String): Boolean = getNames().let { if (it.remove(name_)) { App.preferenceManager.edit { putStringSet(Strings.group + "_" + Strings.namesList, it) }; true } else false }
		/**
		 * Passing null stores no value, so getSelectedName then returns null.
		 */
		fun setSelectedName(v: String?) = App.preferenceManager.edit { putString(Strings.group + "_" + Strings.selectedName, v) }
		fun getSelectedName(): String? = App.preferenceManager.getString(Strings.group + "_" + Strings.selectedName, null)
	}

	/**
	 * Key suffixes. A full key joins group, name and suffix with "_", and the ch keys also append
	 * a channel index, e.g. "MissionConfig_Cold_chLow_2".
	 */
	object Strings {
		const val group = "MissionConfig"
		const val namesList = "names"
		const val selectedName = "selectedName"
		const val startMode = "startMode"
		const val dateTime = "dateTime"
		const val timeZone = "timeZone"
		const val interval = "interval"
		const val capacity = "capacity"
		const val isRingMode = "isRingMode"

		const val company = "company"
		const val post = "post"
		const val phone = "phone"
		const val product = "product"
		const val partyNumber = "partyNumber"
		const val email = "email"
		const val comment = "comment"

		const val chCount = "chCount"
		const val chType = "chType"
		const val chLow = "chLow"
		const val chHigh = "chHigh"
	}
	companion object {
		/**
		 * Lists stored names without the empty one used for unnamed saves.
		 */
		val names: List<String> get() = Static.getNames().toMutableSet().also{ it.remove("") }.toList()
	}

	/**
	 * One channel's sensor type and its low and high alarm thresholds; NaN thresholds count as
	 * unset.
	 */
	data class Channel(
		var type: UByte = UByte.MIN_VALUE,
		var thresholds: FloatRange = FloatRange()
	)
}
