/*
 * Holds ready-made text directly as the value, with an optional unit.
 */
package com.evberel.auditor.DeviceModule.Chars

class TextChar(
     override val key: DataChar.Keys,
     override val value: String? = null,
     private val unit: String? = null): DataChar{
     override val measUnit: String?
          get() = unit

}
