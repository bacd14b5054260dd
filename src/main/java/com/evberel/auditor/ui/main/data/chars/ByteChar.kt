/*
 * Stores an optional unsigned byte and shows it in decimal, from 0 to 255.
 */
package com.evberel.auditor.ui.main.data.chars

class ByteChar(
    override val key: DataChar.Keys,
    private val rawValue: UByte? = null
): DataChar {
    override val value = rawValue?.toString()
    override val measUnit = null
}
