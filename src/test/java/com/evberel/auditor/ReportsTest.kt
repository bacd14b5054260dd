package com.evberel.auditor

import android.view.View
import android.widget.Button
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
    fun aCsvReportIsDownloadedAndSaved() {
        val logger = StandInLogger("C0:FF:EE:00:00:40", 0x40, "Reports", channels = 2)
        val activity = reportsScreen(logger)
        generate(activity, R.id.csv_button)
        idleMainUntil { activity.requireViewById<Button>(R.id.open_button).isEnabled }

        val file = activity.getExternalFilesDir(null)!!.listFiles()!!.single()
        assertEquals("csv", file.extension)
        assertEquals("channel;value\n0;21.5\n1;22.5\n", String(file.readBytes().copyOf(file.length().toInt() - 8)))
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
