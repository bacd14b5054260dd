/*
 * Holds a device timestamp as a UnixTime built from a raw value and a time-zone byte, shown as
 * text.
 */
package com.evberel.auditor.DeviceModule.Chars

import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime

class DateChar(
     override val key: DataChar.Keys,
     unix: Long,
     timeZone: Byte
): DataChar {
     /**
      * Built once at construction; value reads it on each access.
      */
     public val unixTime = UnixTime().apply {
          setGlobalUnix(unix, timeZone)
     }
     override val measUnit: String?
          get() = null

     override val value: String?
          get() {
               // Invalid times show the localized no-data text instead.
               if (unixTime.isInvalid) return App.res.getString(R.string.value_noData)
               return unixTime.toString()
          }

}
