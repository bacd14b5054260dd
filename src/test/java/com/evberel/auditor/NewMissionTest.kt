/*
 * Robolectric tests of the new mission form, opened from the drawer of the loaded data screen. A
 * started mission writes its interval, log mode and company to the StandInLogger, and the data
 * list shows them afterwards. A start time in a western zone is sent, a saved template restores
 * its interval, and inverted alarm thresholds block the start. Views are found by walking the
 * fragment's tree depth-first and matching a hint or button text. Dropdown choices are made by
 * calling their listener directly.
 */
package com.evberel.auditor

import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.DeviceModule.Ui.DataScreenFragment
import com.evberel.auditor.DeviceModule.Ui.NewMissionFragment
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NewMissionTest {
    private val logger = StandInLogger("C0:FF:EE:00:00:50", 0x50, "Mission", channels = 1)

    private fun newMissionScreen() =
        openDataActivity(logger).get().apply { awaitLoaded(); openFromDrawer(R.id.newMissionFragment) }

    /**
     * Returns the view itself followed by all of its descendants depth-first, so first() picks the
     * earliest match in that order.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun field(activity: DataActivity, hint: String): TextInputLayout =
        views((activity.shown() as NewMissionFragment).requireView()).filterIsInstance<TextInputLayout>().first { it.hint == hint }

    private fun choose(activity: DataActivity, hint: String, index: Int) {
        val drop = field(activity, hint).editText as AutoCompleteTextView
        // The listener is called with a null parent and the given position, without opening the
        // popup; index 1 is the second entry.
        drop.onItemClickListener.onItemClick(null, drop, index, 0)
    }

    private fun startButton(activity: DataActivity) =
        views((activity.shown() as NewMissionFragment).requireView()).filterIsInstance<Button>().first { it.text == "Start mission" }

    @Test
    fun aMissionIsStartedOnTheLogger() {
        val activity = newMissionScreen()
        field(activity, "Interval").editText!!.setText("120")
        choose(activity, "Log mode", 1)
        field(activity, "Company").editText!!.setText("Acme")
        assertEquals(null, field(activity, "Interval").error)
        startButton(activity).performClick()
        // The wait needs both the return to the data screen and at least eight 21 commands before
        // the written values are checked.
        idleMainUntil { activity.shown() is DataScreenFragment && logger.commands.count { it == 21 } >= 8 }

        assertEquals(120, logger.uint(10))
        // The first byte stored under 14 must be the chosen log mode index, 1.
        assertEquals(1, logger.bytes(14)[0].toInt())
        assertEquals("Acme", logger.text(8, 0))
        idle()
        val shown = listedFields(activity)
        // Only the interval, log mode and company rows are compared, in list order, and log mode
        // index 1 must show as Ring.
        assertEquals(listOf("Interval: 120", "Log mode: Ring", "Company: Acme"), shown.filter { it.startsWith("Interval") || it.startsWith("Log mode") || it.startsWith("Company") })
    }

    @Test
    fun aStartTimeInAWesternZoneReachesTheLogger() {
        val activity = newMissionScreen()
        choose(activity, "Start", 1)
        // The text gives day.month.year, a 24-hour time and a UTC offset, and the field must show
        // no error for it.
        field(activity, "Start date and time").editText!!.setText("17.12.2030 10:00:00 UTC-5")
        assertEquals(null, field(activity, "Start date and time").error)
        startButton(activity).performClick()
        idleMainUntil { logger.commands.contains(24) }

        assertEquals(1923750000L, logger.long(9)) // 2030-12-17 15:00 UTC
        // The UTC-5 offset must reach the logger as the negative byte -20 under 15.
        assertEquals(-20, logger.bytes(15)[0].toInt())
    }

    @Test
    fun aTemplateKeepsTheInterval() {
        val activity = newMissionScreen()
        field(activity, "Interval").editText!!.setText("300")
        // Save as is looked up by title among the options menu items and then selected through
        // onMenuItemSelected.
        val saveAs = shadowOf(activity).optionsMenu.let { menu -> (0 until menu.size()).map { menu.getItem(it) } }.first { it.title == "Save as…" }
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, saveAs)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<android.widget.EditText>().first().setText("A")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        field(activity, "Interval").editText!!.setText("90")
        // After the interval was changed to 90, picking template entry 1 must put 300 back.
        choose(activity, "Template", 1)
        idle()
        assertEquals("300", field(activity, "Interval").editText!!.text.toString())
    }

    @Test
    fun invertedThresholdsSendNothing() {
        val activity = newMissionScreen()
        field(activity, "Low alarm").editText!!.setText("10")
        field(activity, "High alarm").editText!!.setText("5")
        startButton(activity).performClick()
        idle()

        // The message names the channel by its serial in sixteen hex digits, then gives the reason
        // on a new line.
        assertEquals("Channel 0000000000000051\nThe low threshold is above the high one", dialogMessage())
        assertFalse(logger.commands.contains(24))
    }
}
