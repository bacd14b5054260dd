/*
 * Robolectric tests of the device settings screen, reached from the drawer of the loaded data
 * screen. Edited fields must be written to the StandInLogger on apply, and a write password equal
 * to the read one is still sent. A repeat that differs from the write password must block the
 * write. JUnit creates a new instance for each test method, so every test gets a fresh logger.
 * Fields are found by hint among the laid-out rows of the settings list.
 */
package com.evberel.auditor

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.DeviceModule.Ui.DataActivity
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private val logger = StandInLogger("C0:FF:EE:00:00:60", 0x60, "Old")

    private fun settingsScreen() =
        openDataActivity(logger).get().apply { awaitLoaded(); openFromDrawer(R.id.newDeviceConfigFragment) }

    private fun rows(activity: DataActivity) = rowsOf(activity.requireViewById<RecyclerView>(R.id.device_config_list))

    /**
     * first throws NoSuchElementException when no laid-out row has a field with this hint, so a
     * renamed hint fails here.
     */
    private fun field(activity: DataActivity, hint: String) =
        rows(activity).mapNotNull { it.findViewById<TextInputLayout>(R.id.field_input) }.first { it.hint == hint }

    /** The apply button, once the re-binds posted while the list lays out have run. */
    private fun apply(activity: DataActivity): View {
        idle()
        rows(activity)
        idle()
        // firstNotNullOf throws when no row holds the button, so a missing apply row fails the
        // test here rather than later.
        return rows(activity).firstNotNullOf { it.findViewById<View>(R.id.textButton) }
    }

    @Test
    fun aNewLabelAndPeriodReachTheLogger() {
        val activity = settingsScreen()
        field(activity, "Label").editText!!.setText("Van")
        field(activity, "Advertising period").editText!!.setText("600")
        apply(activity).performClick()
        idleMainUntil { dialogMessage() == "The settings were written to the logger" }

        assertEquals("Van", logger.text(34))
        assertEquals(600, logger.uint(41))
        // Going back only after 21 has been sent at least eight times lets the data list show the
        // label as reread from the logger.
        idleMainUntil { logger.commands.count { it == 21 } >= 8 }
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(listedFields(activity).toString(), "Label: Van" in listedFields(activity))
    }

    @Test
    fun aWritePasswordLikeTheReadOneIsSent() {
        // The stored read password is set to the same text that the write password gets below.
        logger.setText(32, "first")
        val activity = settingsScreen()
        field(activity, "Write password").editText!!.setText("first")
        field(activity, "Write password again").editText!!.setText("first")
        apply(activity).performClick()
        idleMainUntil { dialogMessage() == "The settings were written to the logger" }

        assertEquals("first", logger.text(33))
    }

    @Test
    fun aWritePasswordWhoseRepeatDiffersIsNotSent() {
        val activity = settingsScreen()
        field(activity, "Write password").editText!!.setText("new")
        field(activity, "Write password again").editText!!.setText("other")

        assertEquals("The passwords do not match", field(activity, "Write password again").error)
        assertFalse(apply(activity).isEnabled) // a disabled button takes no tap
        // Command 22 must never appear, as nothing may be written while the repeat differs.
        assertFalse(logger.commands.contains(22))
    }
}
