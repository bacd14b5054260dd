/*
 * The text comes only from the supplied lambda, not from byteValue, so with no lambda the value is
 * null.
 */
package com.evberel.auditor.ui.main.data.chars

class ByteFieldChar(
    override val key: DataChar.Keys,
    val byteValue: Byte? = null,
    private val customGetValue: (() -> String?)? = null
) : DataChar {
    // Evaluated on every access
    override val value: String?
        get() = customGetValue?.invoke()
    override val measUnit = null
}
