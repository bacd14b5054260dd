/*
 * Wraps an optional float with an optional unit. The value comes from the custom formatter if one
 * is given, otherwise NaN maps to a no-data string and other numbers go through FloatUtils.
 */
package com.evberel.auditor.DeviceModule.Chars

import com.evberel.auditor.App
import com.evberel.auditor.FloatUtils
import com.evberel.auditor.R

class FloatChar(
     override val key: DataChar.Keys,
     val rawValue: Float? = null,
     private val unit: String? = null,
     private val customGetValue: ((Float?)->String?)? = null
): DataChar {

     override val value: String?
          get() {
               if (customGetValue != null)
                    // The formatter also takes over NaN and null handling.
                    return customGetValue.invoke(rawValue)
               // A null raw value falls through both branches and yields null.
               return if (rawValue?.isNaN() == true) {
                    App.res.getString(R.string.value_noData)
               } else rawValue?.let {
                    FloatUtils.toString(it)
               }
          }


     override val measUnit: String?
          get() = unit

}
