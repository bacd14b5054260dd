package com.evberel.auditor.stubs

// Stand-in for the data logger, a device these machines lack: under Robolectric it advertises as
// the logger does, through Robolectric's Bluetooth shadows, so that the app's real scan finds it.

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

class StandInLogger(
    val address: String,
    var serial: Long,
    var userLabel: String,
    var readCrc: Byte = 0,
    var writeCrc: Byte = 0,
    var flags: Byte = 0,
) {
    companion object {
        const val NAME = "ItBlueSens"
        /** Bluetooth SIG company id reserved for tests; the app reads only the data after it. */
        const val COMPANY_ID = 0xFFFF
    }

    private lateinit var adapter: BluetoothAdapter
    lateinit var device: BluetoothDevice
        private set

    /** Bluetooth on and the logger known by its address; it advertises when [advertise] is called. */
    fun install(context: Context): StandInLogger {
        adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(NAME)
        return this
    }

    /** Manufacturer-specific data: serial (big-endian), read CRC, write CRC, flags, 8-byte label. */
    fun advertisement(): ByteArray =
        ByteBuffer.allocate(8).putLong(serial).array() +
            byteArrayOf(readCrc, writeCrc, flags) +
            userLabel.toByteArray().copyOf(8)

    /** Flags, complete local name, manufacturer-specific data (company id little-endian). */
    fun scanResult(data: ByteArray = advertisement()): ScanResult {
        val name = NAME.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), COMPANY_ID.toByte(), (COMPANY_ID shr 8).toByte()) + data
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime())
    }

    /** Advertises [data] to the scans running now whose filters match. */
    fun advertise(data: ByteArray = advertisement()) {
        val result = scanResult(data)
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }
}
