/*
 * Robolectric tests of how MainActivity handles an NDEF tag. A tag with three text records naming
 * a MAC starts DataActivity once the matching logger advertises, and it does so only once. A tag
 * with only two records starts neither a scan nor an activity. A refused Bluetooth enable request
 * shows a dialog and leaves no scan running. Tags arrive through newIntent on an activity that is
 * already set up, and its Bluetooth permissions are granted before it is built.
 */
package com.evberel.auditor

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.appcompat.app.AlertDialog
import com.evberel.auditor.DeviceModule.Ui.DataActivityArgs
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.ui.main.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NfcTagTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an ACTION_NDEF_DISCOVERED intent carrying one message, with one text/plain MIME
     * record per payload in the given order.
     */
    private fun tag(vararg payloads: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(
        NfcAdapter.EXTRA_NDEF_MESSAGES,
        arrayOf(NdefMessage(payloads.map { NdefRecord.createMime("text/plain", it.toByteArray()) }.toTypedArray()))
    )

    private fun start(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun activeScans() =
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner).activeScans

    @Test
    fun aLoggersTagOpensItsDataScreenOnce() {
        val logger = StandInLogger("C0:FF:EE:00:00:05", 0x0A0B0C0D0E0F1011, "Tagged", "read", "write").install(app)
        val controller = start()
        // The tag holds three records, the last being "mac " followed by the address of the logger
        // that advertises next.
        controller.newIntent(tag("evberel", "logger", "mac C0:FF:EE:00:00:05"))
        // The logger advertises twice, and the second advertisement must not start a second data
        // screen.
        logger.advertise()
        idle()
        logger.advertise()
        idle()

        val shadow = shadowOf(controller.get())
        val args = DataActivityArgs.fromBundle(shadow.nextStartedActivity.extras!!)
        assertEquals(logger.address, args.device.address)
        assertEquals(0x0A0B0C0D0E0F1011, args.deviceSerial)
        // As in the manual search, the hashes are advertisement bytes 8 and 9 read as unsigned
        // values from 0 to 255.
        assertEquals(logger.advertisement()[8].toUByte().toInt(), args.readPasswordHash)
        assertEquals(logger.advertisement()[9].toUByte().toInt(), args.writePasswordHash)
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun aTagWithoutAThirdRecordChangesNothing() {
        StandInLogger("C0:FF:EE:00:00:05", 1, "Tagged").install(app)
        val controller = start()
        // Without the middle "logger" record, the tag must start no scan and no activity.
        controller.newIntent(tag("evberel", "mac C0:FF:EE:00:00:05"))
        idle()

        assertTrue(activeScans().isEmpty())
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndARefusalIsShown() {
        val controller = start()
        controller.newIntent(tag("evberel", "logger", "mac C0:FF:EE:00:00:05"))
        val shadow = shadowOf(controller.get())
        // No logger is installed here, and the first activity started for a result must be the
        // enable request.
        val request = shadow.nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // After the refusal a dialog is showing and no scan is active.
        assertTrue(dialog.isShowing)
        assertTrue(activeScans().isEmpty())
    }
}
