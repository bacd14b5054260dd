/*
 * Shows an unsigned int in decimal, so 0xFFFFFFFF reads 4294967295 and not -1.
 */
package com.evberel.auditor.ui.main.data.chars

class IntChar(
    override val key: DataChar.Keys,
    val uintValue: UInt? = null,
    override val measUnit: String? = null
) : DataChar {
    override val value = uintValue?.toString()
}
