package com.evberel.auditor

import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SimpleScreenTest {
    private val logger = StandInLogger("C0:FF:EE:00:00:30", 0x30, "Simple", channels = 2)

    private fun loaded(): DataActivity {
        val activity = openDataActivity(logger).get()
        activity.awaitLoaded()
        return activity
    }

    @Test
    fun theReportIsDownloadedInTheLoggersZoneSavedAndOpened() {
        logger.setLong(9, 1797507000) // 17.12.2026 11:30:00 UTC
        // A zone of 12 quarter hours is UTC+3, so the 11:30 start time appears as 14:30 in the
        // rows below.
        logger.setByte(15, 12)
        val activity = loaded()
        activity.requireViewById<View>(R.id.simple_generate_button).performClick()
        idle()
        val zones = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative button offers the logger's own zone, labelled with its offset.
        assertEquals("Logger (UTC+3)", zones.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        zones.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMainUntil { activity.requireViewById<Button>(R.id.open_button).isEnabled }

        val files = activity.getExternalFilesDir(null)!!.listFiles()!!.filter { it.name.endsWith(".pdf") }
        assertEquals(1, files.size)
        assertEquals("%PDF-1.4\n% Simple 60 s\n17.12.2026 14:30:00 UTC+3;21.5;22.5\n17.12.2026 14:31:00 UTC+3;21.5;22.5\n" +
            "17.12.2026 14:32:00 UTC+3;21.5;22.5\n%%EOF\n", String(files[0].readBytes().copyOf(files[0].length().toInt() - 8)))
        assertTrue(activity.requireViewById<View>(R.id.save_button).isEnabled)
        assertTrue(activity.requireViewById<View>(R.id.share_button).isEnabled)

        activity.requireViewById<View>(R.id.open_button).performClick()
        // Opening hands the saved PDF to another app through a content URI under the app's own
        // authority, not through a file path.
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("content", open.data!!.scheme)
        assertEquals("com.evberel.auditor", open.data!!.authority)
        assertEquals("application/pdf", open.type)
    }

    @Test
    fun aCorruptedReportShowsTheError() {
        logger.brokenReports = true
        val activity = loaded()
        activity.requireViewById<View>(R.id.simple_generate_button).performClick()
        idleMainUntil { dialogMessage() != null }

        assertEquals("The report could not be downloaded", dialogMessage())
        assertEquals(0, activity.getExternalFilesDir(null)!!.listFiles()!!.size)
    }

    @Test
    fun restartSendsThePreviousMission() {
        logger.setUInt(10, 300)
        val activity = loaded()
        // The app read interval 300 while loading; clearing it on the logger means that reading
        // 300 back after the restart proves the app sent the mission it loaded, not the logger's
        // current values.
        logger.setUInt(10, 0)
        activity.requireViewById<View>(R.id.simple_restart_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMainUntil { dialogMessage() == "The mission was restarted" }

        assertEquals(300, logger.uint(10))
    }

    @Test
    fun aLowBatteryIsWarnedOfOnce() {
        // Parameter 5 is the battery voltage, which defaults to 3.6 V; 2.9 V must be shown with
        // two decimals.
        logger.setFloat(5, 2.9f)
        val activity = loaded()
        assertEquals("The logger's battery is low: 2.90 V", dialogMessage())

        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()
        // Going to the advanced screen and back must not show the warning again.
        activity.requireViewById<View>(R.id.simple_to_advanced_button).performClick()
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(null, dialogMessage())
    }
}
