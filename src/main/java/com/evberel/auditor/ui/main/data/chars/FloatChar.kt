/*
 * Holds a float with an optional unit. NaN shows as "---" and any other value uses Float.toString,
 * for example "21.5".
 */
package com.evberel.auditor.ui.main.data.chars

class FloatChar(
    override val key: DataChar.Keys,
    val floatValue: Float? = null,
    override val measUnit: String? = null
) : DataChar {
    override val value: String? = floatValue?.let { if (floatValue.isNaN()) "---" else floatValue.toString() }
}
