/*
 * Exposes an optional unsigned int as decimal text with an optional unit; null stays null.
 */
package com.evberel.auditor.DeviceModule.Chars

class IntChar(
     override val key: DataChar.Keys,
     val rawValue: UInt? = null,
     private val unit: String? = null
):DataChar{

     override val value: String?
          get() = rawValue?.toString()

     override val measUnit: String?
          get() = unit
}
