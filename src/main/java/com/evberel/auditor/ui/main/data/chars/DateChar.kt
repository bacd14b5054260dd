/*
 * Turns a stored count of epoch seconds into local date and time text, worked out again on every
 * read.
 */
package com.evberel.auditor.ui.main.data.chars

import com.evberel.auditor.App
import com.evberel.auditor.R

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class DateChar(
    override val key: DataChar.Keys,
    private val rawValue: ULong? = null
): DataChar {
    override val value: String?
        get() {
            // A null raw value gives null. ULong.MAX_VALUE, which becomes -1 after toLong(), gives
            // the no-data resource string.
            return rawValue?.let {
                // All bits set marks an invalid date
                if (it.toLong() != -1L) {
                    val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

                    // A raw value of 2^63 becomes Long.MIN_VALUE and maps to epoch zero. The
                    // offset is the zone's offset right now, so a raw value of 0 at UTC+3 reads
                    // "01.01.1970 03:00".
                    LocalDateTime
                        .ofEpochSecond(
                            if (it.toLong() == Long.MIN_VALUE)
                                0L
                            else
                                it.toLong(),
                            0,
                            OffsetDateTime.now().offset
                        )
                        .format(formatter)
                } else
                    App.res.getString(R.string.value_noData)
            }
        }
    override val measUnit = null
}
