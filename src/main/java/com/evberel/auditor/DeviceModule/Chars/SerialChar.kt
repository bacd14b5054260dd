package com.evberel.auditor.DeviceModule.Chars

class SerialChar (
     override val key: DataChar.Keys,
     private val rawValue: ULong? = null
) : DataChar {
     // Upper-case hex, zero-padded to 16 digits
     override val value: String?
          get() = rawValue?.let {
               // Example: 0xAB gives "00000000000000AB".
               return it.toString(16).uppercase().padStart(16, '0')
          }


     // A serial counts as valid when its lowest byte is non-zero
     val isValid: Boolean
          get() {
               if (rawValue == null) return false
               // Example: 0x100 is invalid and 0x101 is valid; null is always invalid.
               return rawValue and 0xFFuL != 0uL
          }

     val isInvalid: Boolean
          get() {
               return !isValid
          }

     override val measUnit: String?
          get() = null

}
