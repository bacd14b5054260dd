/*
 * Read-only view of a parsed device: its serial and display characteristics.
 */
package com.evberel.auditor.ui.main.data.version2

import com.evberel.auditor.ui.main.data.chars.DataChar

interface DeviceInfoInterface {
    val serial: String
    val charList : List<DataChar>
}
