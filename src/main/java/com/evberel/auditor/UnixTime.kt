/*
 * Keeps a nullable OffsetDateTime, with null meaning invalid, at whole-second precision and with
 * an offset stored as 15-minute steps that fit a Byte. The constructor, dt and both unix setters
 * funnel into setGlobalUnix, which nulls seconds outside years 0 to 9999; toString and fromString
 * share one resource pattern plus a UTC offset suffix.
 */
package com.evberel.auditor

import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

data class UnixTime(
    private var fd_offsetDateTime: OffsetDateTime? = null
) {

    private object Con {
        const val begin = -62167219200L // 0000-01-01T00:00+00:00
        const val end = +253402300800L // 10000-01-01T00:00+00:00
        /**
         * oneWrap shifts by this span only once, so a value more than one span out stays out of
         * range.
         */
        const val range = end - begin
        const val timeZoneStep = 900

        fun isInvalid(value: Long) = (value < begin) || (value >= end)

        fun oneWrap(value: Long): Long {
            if (value < begin) return value + range

            if (value >= end) return value - range

            return value
        }
    }

    companion object {
        fun printTimeZone(timeZone: Byte): String {
            // Uses pattern O with GMT renamed to UTC: 4 steps (3600 s) prints UTC+1, and 0 prints
            // UTC.
            val str =
                OffsetDateTime
                    .of(LocalDateTime.ofEpochSecond(0, 0, ZoneOffset.UTC),
                        ZoneOffset.ofTotalSeconds(timeZone * Con.timeZoneStep))
                    .format(DateTimeFormatter.ofPattern("O"))
            return str.replace("GMT", "UTC")
        }
    }

    val isInvalid: Boolean get() = (fd_offsetDateTime == null)

    val isValid: Boolean get() = (fd_offsetDateTime != null)

    fun clear() {
        fd_offsetDateTime = null
    }

    fun timeZone(): Byte = (fd_offsetDateTime?.offset?.totalSeconds?.div(Con.timeZoneStep))?.toByte() ?: 0

    /**
     * An invalid value gives Long.MIN_VALUE.
     */
    fun unix(): Long = fd_offsetDateTime?.toEpochSecond()?.let { Con.oneWrap(it) } ?: Long.MIN_VALUE

    fun setLocalUnix(value: Long) {
        // Reads value as wall-clock seconds at the device's current offset: at +01:00, 7200
        // becomes 3600.
        setGlobalUnix(Con.oneWrap(value.minus(OffsetDateTime.now().offset.totalSeconds)))
    }

    fun setGlobalUnix(value: Long, timeZone: Byte? = null) {
        if (Con.isInvalid(value)) {
            fd_offsetDateTime = null
            return
        }

        val offset =
            if (timeZone == null) {
                OffsetDateTime.now().offset
            } else {
                ZoneOffset.ofTotalSeconds(timeZone * Con.timeZoneStep)
            }

        fd_offsetDateTime = try {
            // Adding the offset and reading in UTC gives the local wall time, so the result is the
            // instant value with nanoseconds dropped; out-of-range results become null.
            OffsetDateTime
                .of(LocalDateTime
                        .ofEpochSecond(value.plus(offset.totalSeconds), 0, ZoneOffset.UTC),
                    offset)
        } catch (e: DateTimeException) {
            null
        }
    }

    var dt: OffsetDateTime?
        get() = fd_offsetDateTime
        set(value) {
            if (value == null) {
                fd_offsetDateTime = null
                return
            }

            // Integer division by 900 truncates, so +05:50 (21000 s) becomes step 23, i.e. +05:45.
            val timeZone = (value.offset.totalSeconds / Con.timeZoneStep).toByte()
            setGlobalUnix(value.toEpochSecond(), timeZone)
        }

    init {
        // Normalizes the constructor argument the same way as any other dt assignment.
        dt = fd_offsetDateTime
    }

    override fun toString(): String {
        if (fd_offsetDateTime == null) return ""

        val dtPattern = App.getString(R.string.value_dtPattern)
        var result =
            fd_offsetDateTime!!.format(DateTimeFormatter.ofPattern(dtPattern)) + " UTC"

        // The offset suffix is a sign, unpadded hours and non-zero minutes, e.g. -16200 s gives
        // UTC-4:30, the form fromString parses.
        var seconds = fd_offsetDateTime!!.offset.totalSeconds
        if (seconds < 0) {
            result += "-"
            seconds = -seconds
        } else {
            result += "+"
        }

        result += seconds / 3600
        val minutes = seconds % 3600 / 60
        if (minutes != 0) {
            result += ":"
            result += minutes
        }

        return result
    }

    fun fromString(str: String): Boolean {
        val formatter = DateTimeFormatter.ofPattern(App.getString(R.string.value_dtPattern))
        val (dtStr, tzStr) =
            str.replace(Regex("\\s+"), " ").trim().split("UTC").also {
                if (it.count() != 2) {
                    fd_offsetDateTime = null
                    return false
                }
            }
        val timeZoneRegex = "^([+-])([0-9]{1,2})(?::(00|15|30|45))?$".toRegex()
        val (signStr, hoursStr, minutesStr) =
            timeZoneRegex
                .find(tzStr)
                ?.destructured ?: run {
                fd_offsetDateTime = null
                return false
            }
        runCatching {
            val offset =
                ZoneOffset.ofTotalSeconds((if (signStr == "-") -1 else 1) * (hoursStr.toInt() * 3600 + (minutesStr.toIntOrNull() ?: 0) * 60))

            fd_offsetDateTime =
                OffsetDateTime.of(LocalDateTime.parse(dtStr.trim(), formatter),
                                  offset)
            if (fd_offsetDateTime!!.year > 9999 || fd_offsetDateTime!!.year < 0) fd_offsetDateTime =
                null
        }.onFailure {
            fd_offsetDateTime = null
        }

        return fd_offsetDateTime != null
    }

    fun added(seconds: Long): UnixTime {
        val result =
            try {
                fd_offsetDateTime?.plusSeconds(seconds)
            } catch (e: DateTimeException) {
                null
            }

        // init sends the sum through setGlobalUnix, so a result outside the span becomes invalid,
        // not wrapped.
        return UnixTime(result)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnixTime) return false

        // OffsetDateTime equality includes the offset, so one instant in two time zones compares
        // unequal.
        if (fd_offsetDateTime != other.fd_offsetDateTime) return false

        return true
    }

    override fun hashCode(): Int = fd_offsetDateTime?.hashCode() ?: 0
}
