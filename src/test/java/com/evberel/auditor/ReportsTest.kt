package com.evberel.auditor

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private fun reportsScreen(logger: StandInLogger) =
        openDataActivity(logger).get().apply { awaitLoaded(); openFromDrawer(R.id.reportsFragment) }

    /** Chooses the report type by its button and starts the download. */
    private fun generate(activity: DataActivity, type: Int) {
        activity.requireViewById<View>(type).performClick()
        idle()
        activity.requireViewById<View>(R.id.generate_report_button).performClick()
    }

    @Test
    fun aCsvReportIsDownloadedInThePhonesZoneAndSaved() {
        val logger = StandInLogger("C0:FF:EE:00:00:40", 0x40, "Reports", channels = 2)
        logger.setLong(9, 1797507000) // 17.12.2026 11:30:00 UTC
        // Parameter 15 is the logger's zone in quarter hours: 12 is UTC+3. The CSV rows must not
        // use it, since the dialog's positive button picks the phone's zone, which is UTC+0 here.
        logger.setByte(15, 12)
        val activity = reportsScreen(logger)
        generate(activity, R.id.csv_button)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits in real time as well as on the main looper; an enabled open button marks the
        // download as finished.
        idleMainUntil { activity.requireViewById<Button>(R.id.open_button).isEnabled }

        val file = activity.getExternalFilesDir(null)!!.listFiles()!!.single()
        assertEquals("csv", file.extension)
        assertEquals("time;values\n17.12.2026 11:30:00 UTC+0;21.5;22.5\n17.12.2026 11:31:00 UTC+0;21.5;22.5\n" +
            "17.12.2026 11:32:00 UTC+0;21.5;22.5\n", String(file.readBytes().copyOf(file.length().toInt() - 8)))
    }

    @Test
    fun aTrlReportNeedsVersion204() {
        val logger = StandInLogger("C0:FF:EE:00:00:41", 0x41, "Old", version = 203)
        val activity = reportsScreen(logger)
        generate(activity, R.id.trl_button)
        idle()

        assertEquals("This needs logger version 2.04 or later; the logger has 2.03", dialogMessage())
        assertFalse(logger.commands.contains(16))
    }
}
