package com.evberel.auditor

/**
 * Converts floats to and from strings, always using '.' as the decimal separator
 */
object FloatUtils {
    fun toString(value: Float): String {
        if(value.isNaN())
            return ""
        // %.2f follows the default locale, so a comma separator is swapped for '.'.
        return String.format("%.2f", value).replace(",", ".")
    }

    fun fromString(str: String): Float {
        return str.toFloatOrNull() ?: Float.NaN
    }
}
