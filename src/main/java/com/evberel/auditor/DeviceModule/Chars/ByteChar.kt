/*
 * Exposes an optional unsigned byte as a unitless characteristic, formatted by the optional
 * callback or as decimal text.
 */
package com.evberel.auditor.DeviceModule.Chars

class ByteChar(
     override val key: DataChar.Keys,
     val rawValue: UByte? = null,
     private val customGetValue: ((UByte?)->String?)? = null
):DataChar {
     override val value: String?
          get() {
               // The callback also receives a null byte, so it must handle null itself.
               if (customGetValue!=null){
                    return customGetValue(rawValue)
               }
               return rawValue?.toString()
          }
     override val measUnit: String?
          get() = null
}
