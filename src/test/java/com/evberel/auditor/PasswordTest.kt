/*
 * Robolectric tests of the read password prompt on the data screen, using a StandInLogger guarded
 * by read and write passwords. The right password lets the read go on, and a wrong one marks the
 * field and sends nothing. Cancelling before the first load closes the screen. The tests wait on
 * the main looper for the dialog and find its edit text by a depth-first walk.
 */
package com.evberel.auditor

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.evberel.auditor.stubs.StandInLogger
import com.evberel.auditor.stubs.idleMainUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private val logger = StandInLogger("C0:FF:EE:00:00:20", 1, "Locked", readPassword = "secret", writePassword = "boss")

    private fun passwordDialog(): AlertDialog {
        idleMainUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Returns the first EditText found depth-first, or null when the tree holds none.
     */
    private fun field(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }

    private fun enter(dialog: AlertDialog, password: String) {
        field(dialog.window!!.decorView)!!.setText(password)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun theRightPasswordLoadsTheLogger() {
        val activity = openDataActivity(logger).get()
        enter(passwordDialog(), "secret")
        activity.awaitLoaded()
        // One access is counted after the prompt, and 4 and 5 must follow the first 21 in the
        // command order, leaving 25 aside.
        assertEquals(1, logger.access)
        assertEquals(listOf(2, 3, 21, 4, 5, 21), logger.commands.filter { it != 25 }.take(6))
    }

    @Test
    fun aWrongPasswordIsShownAndNotSent() {
        openDataActivity(logger)
        val dialog = passwordDialog()
        val sent = logger.commands.size
        enter(dialog, "guess")
        // The edit text's grandparent is taken as its TextInputLayout, which carries the error.
        val layout = field(dialog.window!!.decorView)!!.parent.parent as TextInputLayout
        assertEquals("Wrong password", layout.error)
        assertTrue(dialog.isShowing)
        // The command count stays unchanged, so a wrong password is refused before anything
        // reaches the logger.
        assertEquals(sent, logger.commands.size)
    }

    @Test
    fun cancelBeforeTheFirstLoadClosesTheScreen() {
        val activity = openDataActivity(logger).get()
        passwordDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Command 4 must never appear once the prompt is cancelled.
        assertFalse(logger.commands.contains(4))
    }
}
