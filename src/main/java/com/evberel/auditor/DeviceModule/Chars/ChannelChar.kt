/*
 * Pairs a key with a ChannelInfo; its value and unit are always null.
 */
package com.evberel.auditor.DeviceModule.Chars

import com.evberel.auditor.DeviceModule.ChannelInfo

class ChannelChar(
     override val key: DataChar.Keys,
     val info: ChannelInfo
): DataChar {

     override val measUnit: String?
          get() = null
     override val value: String?
          get() = null


}
