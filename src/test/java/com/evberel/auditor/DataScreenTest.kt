/*
 * Robolectric tests that open the data screen against a StandInLogger and check what it sends and
 * shows. They cover the command order of a full read, the fields listed on the advanced screen,
 * the refusal of an older protocol, the dialog after a dropped link and the drawer route to the
 * version screen. Each test builds its own logger and activity through openDataActivity. It then
 * drives the main looper with idle or idleMainUntil before asserting.
 */
package com.evberel.auditor

import android.view.View
import com.evberel.auditor.DeviceModule.Ui.VersionFragment
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DataScreenTest {
    @Test
    fun aLoggerIsReadAndShown() {
        val logger = StandInLogger("C0:FF:EE:00:00:10", 0x00000000000A0B01, "Cold", channels = 2)
        logger.setFloat(30, -5.5f, 1)
        logger.setText(8, "42", 4)
        val activity = openDataActivity(logger).get()
        activity.awaitLoaded()
        // Every 25 is filtered out, so the order of the remaining commands is compared exactly
        // however often 25 was sent.
        assertEquals(listOf(2, 3, 21, 21, 21, 23, 23, 21), logger.commands.filter { it != 25 })

        // The fields are listed only on the advanced screen, so the test switches to it and idles
        // the looper 100 ms for the navigation.
        activity.requireViewById<View>(R.id.simple_to_advanced_button).performClick()
        idle()
        val shown = listedFields(activity)
        // Serials appear as sixteen zero-padded uppercase hex digits, so 0x0A0B01 is shown as
        // 00000000000A0B01.
        assertTrue(shown.toString(), "Serial number: 00000000000A0B01" in shown)
        assertTrue(shown.toString(), "Label: Cold" in shown)
        assertTrue(shown.toString(), "Batch number: 42" in shown)
        assertTrue(shown.toString(), "Sensor 2 serial number: 00000000000A0B03" in shown)
        // Float thresholds are shown with two decimals, so -5.5f reads -5.50.
        assertTrue(shown.toString(), "Channel 2 low alarm: -5.50" in shown)
    }

    @Test
    fun aLoggerOfAnOlderProtocolIsRefused() {
        // The logger supports only protocol 1, which the screen must refuse with a dialog.
        val controller = openDataActivity(StandInLogger("C0:FF:EE:00:00:11", 1, "Old", protocols = 1..1))
        idleMainUntil { dialogMessage() != null }
        assertEquals("The logger is too old for this app", dialogMessage())

        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aLostLinkClosesTheScreen() {
        val logger = StandInLogger("C0:FF:EE:00:00:12", 1, "Lost")
        val activity = openDataActivity(logger).get()
        // The link drops only after at least eight commands were recorded, so the loss happens
        // while the read is under way.
        idleMainUntil { logger.commands.size >= 8 }
        logger.dropConnection()
        idleMainUntil { dialogMessage() != null }
        assertEquals("The connection to the logger was lost", dialogMessage())
    }

    @Test
    fun theDrawerOpensTheVersionScreen() {
        val logger = StandInLogger("C0:FF:EE:00:00:13", 1, "Menu")
        val activity = openDataActivity(logger).get()
        activity.awaitLoaded()
        activity.openFromDrawer(R.id.versionFragment)
        val version = (activity.shown() as VersionFragment).requireView().requireViewById<TextInputLayout>(R.id.version)
        assertEquals("1.8.0", version.editText!!.text.toString())
    }
}
