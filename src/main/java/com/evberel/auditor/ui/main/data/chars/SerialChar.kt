/*
 * Shows the serial as uppercase unsigned hex with no leading zeros, so 0xAB12 becomes "AB12".
 */
package com.evberel.auditor.ui.main.data.chars

class SerialChar(
    override val key: DataChar.Keys,
    private val rawValue: ULong? = null
) : DataChar {
    override val value = rawValue?.toString(16)?.uppercase()
    override val measUnit = null
}
