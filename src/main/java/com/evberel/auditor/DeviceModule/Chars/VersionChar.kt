/*
 * Shows an optional unsigned version number as unitless text.
 */
package com.evberel.auditor.DeviceModule.Chars

class VersionChar (
     override val key: DataChar.Keys,
     val rawValue: UInt? = null
): DataChar {
     // Raw version is stored in hundredths
     override val value: String?
          get() = rawValue?.let {
               // Raw 123 becomes 1.23, while raw 120 shows 1.2, not 1.20.
               return (it.toFloat()/100).toString()
          }

     override val measUnit: String?
          get() = null

}
