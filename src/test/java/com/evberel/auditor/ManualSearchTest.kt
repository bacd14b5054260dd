/*
 * Robolectric tests of the manual Bluetooth search, run after the Bluetooth permissions are
 * granted and the search button is tapped. Advertisements from StandInLogger fill the list, and a
 * tapped row starts DataActivity with the device, the password hashes and the serial taken from
 * the advertisement. A short advertisement must add nothing. A refused enable request leads back
 * to the main destination. Each test installs its loggers before openSearch and makes them
 * advertise after it.
 */
package com.evberel.auditor

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.DeviceModule.Ui.DataActivityArgs
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.ui.main.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManualSearchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun openSearch(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.requireViewById<View>(R.id.button).performClick()
        idle()
        return activity
    }

    /**
     * Each row reads as its MAC, a space and its label, e.g. "C0:FF:EE:00:00:01 Fridge".
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }.map {
        it.requireViewById<TextView>(R.id.mac).text.toString() + " " + it.requireViewById<TextView>(R.id.label).text
    }

    @Test
    fun loggersAreListedAndTheChosenOneOpensItsDataScreen() {
        val fridge = StandInLogger("C0:FF:EE:00:00:01", 0x1122334455667788, "Fridge", "read1", "write1").install(app)
        val truck = StandInLogger("C0:FF:EE:00:00:02", 0x0102030405060708, "Truck", "read2", "write2").install(app)
        val activity = openSearch()
        fridge.advertise()
        idle()
        truck.advertise()
        idle()

        val list = activity.requireViewById<RecyclerView>(R.id.macList)
        // Rows must appear in the order the loggers advertised, fridge first.
        assertEquals(listOf("C0:FF:EE:00:00:01 Fridge", "C0:FF:EE:00:00:02 Truck"), rows(list))

        // Tapping the second row must start DataActivity for the truck logger, taken from the next
        // started activity.
        list.getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.evberel.auditor.DeviceModule.Ui.DataActivity", intent.component!!.className)
        val args = DataActivityArgs.fromBundle(intent.extras!!)
        assertEquals("C0:FF:EE:00:00:02", args.device.address)
        // The hashes are advertisement bytes 8 and 9 read as unsigned, so a byte of -1 becomes
        // 255.
        assertEquals(truck.advertisement()[8].toUByte().toInt(), args.readPasswordHash)
        assertEquals(truck.advertisement()[9].toUByte().toInt(), args.writePasswordHash)
        assertEquals(0x0102030405060708, args.deviceSerial)
    }

    @Test
    fun aShortAdvertisementAddsNoRow() {
        val logger = StandInLogger("C0:FF:EE:00:00:03", 1, "Short").install(app)
        val activity = openSearch()
        // copyOf(10) keeps only the first ten bytes of the advertisement, which must yield no row
        // at all.
        logger.advertise(logger.advertisement().copyOf(10))
        idle()

        assertEquals(0, activity.requireViewById<RecyclerView>(R.id.macList).adapter!!.itemCount)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndGoesBackWhenRefused() {
        val activity = openSearch()
        // With Bluetooth off, the first activity started for a result is the enable request.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        idle()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        assertEquals(R.id.mainFragment, host.navController.currentDestination?.id)
    }
}
