/*
 * Shows an unsigned long in decimal, and a null raw value gives null text.
 */
package com.evberel.auditor.ui.main.data.chars

class LongChar(
    override val key: DataChar.Keys,
    private val rawValue: ULong? = null
) : DataChar {
    override val value = rawValue?.toString()
    override val measUnit = null
}
