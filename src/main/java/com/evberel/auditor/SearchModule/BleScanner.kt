/*
 * Runs Nordic scanner-compat BLE scans with one fixed callback, either for a single device address
 * or for devices advertising the name ItBlueSens. Each start method first stops any scan in
 * progress, then builds low-power, non-legacy settings and a single filter, and starts scanning.
 * stopScan only reaches the scanner while the scanGoing flag says a scan is running.
 * ScanCallbackImpl logs each scanner event and forwards it to optional handlers.
 */
package com.evberel.auditor.SearchModule

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import no.nordicsemi.android.support.v18.scanner.ScanSettings.SCAN_MODE_LOW_POWER

import timber.log.Timber

/**
 * The same callback instance is passed to every startScan and stopScan, because the scanner
 * identifies the scan to stop by its callback.
 */
class BleScanner(private val callback: ScanCallback) {
    // Private
    private val scanner: BluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner()
    /**
     * Set just before startScan and cleared in stopScan, so repeated stopScan calls reach the
     * scanner at most once per started scan.
     */
    private var scanGoing: Boolean = false

    // Public
    class ScanCallbackImpl(private val customOnScanResult: ((callbackType: Int, result: ScanResult) -> Unit)?,
                           private val customOnBatchScanResults: ((results: MutableList<ScanResult>) -> Unit)?,
                           private val customOnScanFailed: ((errorCode: Int) -> Unit)?): ScanCallback() {
        /**
         * Each override calls the base implementation and logs before passing the event on, so a
         * null handler leaves the event logged only.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            Timber.d("Found device ${result.device.name} ${result.device.address}")
            customOnScanResult?.let { it(callbackType, result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            Timber.d("Found batch devices $results")
            customOnBatchScanResults?.let { it(results) }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            Timber.e("Scan failed; error: $errorCode")
            customOnScanFailed?.let { it(errorCode) }
        }
    }
    /**
     * Stopping first keeps at most one scan running on this callback, and the filter matches only
     * the advertiser whose address equals mac.
     */
    fun startScanKnownMac(mac: String) {
        this.stopScan()
        val scanSettings: ScanSettings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(SCAN_MODE_LOW_POWER)
            .build()
        val filters: MutableList<ScanFilter> = ArrayList()
        val scanFilter: ScanFilter = ScanFilter.Builder()
            .setDeviceAddress(mac)
            .build()
        filters.add(scanFilter)
        scanGoing = true
        scanner.startScan(filters, scanSettings, callback)
    }
    /**
     * Follows the same steps as startScanKnownMac but filters on the advertised device name
     * instead of an address, so any number of matching devices can report.
     */
    fun startScanUnknownMac() {
        this.stopScan()
        val scanSettings: ScanSettings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(SCAN_MODE_LOW_POWER)
            .build()
        val filters: MutableList<ScanFilter> = ArrayList()
        val scanFilter: ScanFilter = ScanFilter.Builder()
            .setDeviceName("ItBlueSens")
            .build()
        filters.add(scanFilter)
        scanGoing = true
        scanner.startScan(filters, scanSettings, callback)
    }
    /**
     * Does nothing when no scan was started, which lets the start methods call it unconditionally.
     */
    fun stopScan() {
        if (scanGoing) {
            scanGoing = false
            scanner.stopScan(callback)
        }
    }
}
