/*
 * Holds BLE scan state for the device search screens. Scan results are parsed from their
 * manufacturer data into ScannedDevice records, kept in deviceList, and reported once through
 * foundDevice when the scan targets a known address. onMacScreenOpen starts a name-filtered scan
 * with knownMac false, onNfcReceive starts an address-filtered scan with knownMac true, and the
 * other screen callbacks stop scanning. Results arrive through ScanCallbackImpl into onScanResult
 * and then onNewDevice, which updates the LiveData with postValue.
 */
package com.evberel.auditor.SearchModule

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evberel.auditor.getSerial
import com.evberel.auditor.getString
import no.nordicsemi.android.support.v18.scanner.ScanResult
import timber.log.Timber
import java.time.LocalDateTime

class MainBleViewModel: ViewModel() {
   // Private:
    private var knownMac: Boolean = false

    // Public:
    // General
    data class ScannedDevice (val device: BluetoothDevice, val flags: UByte, val readCrc: UByte, val writeCrc: UByte, val deviceSerial: ULong, var lastOnline: LocalDateTime, val userLabel: String)
    /**
     * Starts as an empty list so the !! reads in onNewDevice find a value; each post replaces the
     * list with a new one instead of changing it.
     */
    val deviceList: MutableLiveData<List<ScannedDevice>> = MutableLiveData<List<ScannedDevice>>(emptyList())
    val foundDevice: MutableLiveData<ScannedDevice> = MutableLiveData<ScannedDevice>()

    /**
     * Batch results get a null handler, so they are only logged.
     */
    private val bleScanner = BleScanner(BleScanner.ScanCallbackImpl(::onScanResult, null, ::onScanFailed))

    private fun onNewDevice(result: ScanResult) {
        val device = result.device
        var readCrc: UByte
        var writeCrc: UByte
        var flags: UByte
        var deviceSerial: ULong
        var userLabel: String

        if (result.scanRecord != null && result.scanRecord?.manufacturerSpecificData != null) {
            // Only the first manufacturer-specific entry is read.
            val advBytes: ByteArray = result.scanRecord?.manufacturerSpecificData!!.valueAt(0)
            // getSerial reads from offset 0, and bytes 8, 9 and 10 hold read CRC, write CRC and
            // flags, so 11 bytes is the minimum; the label is 8 bytes from offset 11, needing 11 +
            // 8 = 19 bytes, and stays empty for a 12 to 18 byte payload.
            if (advBytes.size < 11) {
                Timber.e("Bad advertisement payload size; got: ${advBytes.size}; expected: >= 11")
                return
            }
            deviceSerial = advBytes.getSerial(0)
            readCrc = advBytes[8].toUByte()
            writeCrc = advBytes[9].toUByte()
            flags = advBytes[10].toUByte()
            userLabel = ""
            if (advBytes.size >= 19) {
                userLabel = advBytes.getString(11, 8)
            }
        }
        else {
            Timber.e("Failed to parse advertisement")
            return
        }

        val currTime = LocalDateTime.now()
        val scannedDevice = ScannedDevice(device, flags, readCrc, writeCrc, deviceSerial, currTime, userLabel)
        // Update the last online time of a known device or add a newly seen device to the list
        var modelDeviceAdded = false
        /**
         * A device is matched by address; for one already listed, only its lastOnline is changed
         * in place and no new list is posted.
         */
        for (model in deviceList.value!!) {
            if (model.device.address == device.address) {
                model.lastOnline = LocalDateTime.now()
                modelDeviceAdded = true
            }
        }
        if (!modelDeviceAdded) {
            val deviceListLocal = deviceList.value!!.toMutableList()
            deviceListLocal.add(scannedDevice)
            deviceList.postValue(deviceListLocal)
        }

        /**
         * With knownMac set, the first result that parses stops the scan and is posted to
         * foundDevice, whether or not it was already in the list.
         */
        if (knownMac) {
            bleScanner.stopScan()
            foundDevice.postValue(scannedDevice)
        }
    }
    fun onMacSelected() {
        bleScanner.stopScan()
    }
    fun onMacScreenOpen() {
        knownMac = false
        Timber.i("Starting unknown scan")
        bleScanner.startScanUnknownMac()
    }
    fun onMacScreenClose() {
        bleScanner.stopScan()
    }
    /**
     * Switches to a scan filtered on mac, and the match is delivered through foundDevice.
     */
    fun onNfcReceive(mac: String) {
        Timber.i("Nfc receive called")
        knownMac = true
        bleScanner.startScanKnownMac(mac)
    }

    // Private fns below
    private fun onScanResult(callbackType: Int, result: ScanResult) {
        onNewDevice(result)
    }
    private fun onScanFailed(errorCode: Int) {
        // Failures are already logged by the scan callback
    }
}
