/*
 * Exposes an optional unsigned long as unitless decimal text, or null when absent.
 */
package com.evberel.auditor.DeviceModule.Chars

class LongChar (
     override val key: DataChar.Keys,
     private val rawValue: ULong? = null
): DataChar{
     override val value: String?
          get() = rawValue?.toString()
     override val measUnit: String?
          get() = null
}
