/*
 * Shows a signed byte in decimal from -128 to 127, so 0xFF reads "-1".
 */
package com.evberel.auditor.ui.main.data.chars

class SignedByteChar(
    override val key: DataChar.Keys,
    private val rawValue: Byte? = null
) : DataChar {

    override val value: String? = rawValue?.toString()
    override val measUnit = null
}
