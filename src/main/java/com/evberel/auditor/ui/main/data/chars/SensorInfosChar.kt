/*
 * Holds a SensorInfo object whose value and unit are always null, so readers use info.
 */
package com.evberel.auditor.ui.main.data.chars

import com.evberel.auditor.ui.main.data.version1.SensorInfo

class SensorInfosChar(
    override val key: DataChar.Keys,
    val info: SensorInfo
) : DataChar {
    override val value = null
    override val measUnit = null
}
