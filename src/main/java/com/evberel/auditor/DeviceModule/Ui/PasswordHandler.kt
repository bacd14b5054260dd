/*
 * Shows a non-cancelable password dialog whenever the PasswordManager's isNeedPassword LiveData
 * reports true, and a second restore dialog that takes a 32-digit hex code for the device serial
 * shown in its title. Text watchers check each field as it is typed and put a message in the
 * layout's error slot. The click handlers refuse to submit while that slot is non-null, and
 * otherwise call enterPassword or restorePassword. After an accepted submission all buttons stay
 * disabled until the observer reacts: false dismisses the dialogs, and true re-enables the buttons
 * and marks the open dialog's input as incorrect or opens the password dialog. destroy dismisses
 * both dialogs.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import com.evberel.auditor.App.Companion.res
import com.evberel.auditor.DeviceModule.PasswordManager
import com.evberel.auditor.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class PasswordHandler(context: Context, pswManager: PasswordManager, viewLifecycleOwner: LifecycleOwner) {
    /**
     * Lateinit because the buttons can only be fetched with getButton after the dialogs have been
     * created in init.
     */
    private lateinit var passwordPositiveButton: Button
    private lateinit var passwordRestoreButton: Button
    private lateinit var passwordCancelButton: Button

    private lateinit var restorePositiveButton: Button
    private lateinit var restoreCancelButton: Button

    private val passwordDialog: AlertDialog
    private val restoreDialog: AlertDialog

    /**
     * Input containers are built in code, and each one gets its edit text added in init.
     */
    private val textLayout =
        TextInputLayout(
            context,
            null,
            com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox,
        )

    private val restoreTextLayout =
        TextInputLayout(
            context,
            null,
            com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox,
        )

    init {
        passwordDialog = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.password_dialog_title)
            .setView(textLayout)
            .setCancelable(false)
            // Add action buttons
            .setPositiveButton(R.string.ok) { _, _ -> }
            .setNeutralButton(R.string.password_restore_button_text) { _, _ -> }
            .setNegativeButton(R.string.button_cancel) { _, _ -> }
            .create()

        restoreDialog = MaterialAlertDialogBuilder(context)
            .setTitle(" ")
            .setView(restoreTextLayout)
            // Add action buttons
            .setPositiveButton(R.string.ok) { _, _ -> }
            .setNegativeButton(R.string.button_cancel) { _, _ -> }
            .create()

        textLayout.addView(TextInputEditText(context))
        restoreTextLayout.addView(TextInputEditText(context))

        textLayout.hint = res.getString(R.string.password_hint)
        textLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE

        restoreTextLayout.hint = res.getString(R.string.password_restore_hint)
        restoreTextLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        // The "0x" prefix is display-only and is not part of the edit text's content.
        restoreTextLayout.prefixText = "0x"

        textLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The limit counts encoded bytes, not characters, so 127 ASCII characters pass
                // while 64 two-byte characters reach 128 and are flagged.
                val byteSize = s?.toString()?.toByteArray()?.size ?: 0
                if (byteSize >= 128) {
                    textLayout.error = res.getString(R.string.hint_bad_value)
                } else {
                    textLayout.error = null
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        restoreTextLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checks run in order: any non-hex character wins first, then the length must be
                // exactly 32. For example, "12G" gets the bad-value message, and 31 valid digits
                // get the too-short message.
                if (s != null && s.contains("[^a-fA-F\\d]".toRegex())) {
                    restoreTextLayout.error = res.getString(R.string.hint_bad_value)
                } else if (s != null && s.length < 32) {
                    restoreTextLayout.error = res.getString(R.string.password_too_short_error)
                } else if (s != null && s.length > 32) {
                    restoreTextLayout.error = res.getString(R.string.password_too_long_error)
                } else {
                    restoreTextLayout.error = null
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Creating the dialogs builds their views, so the getButton calls below return real
        // buttons.
        passwordDialog.create()
        restoreDialog.create()

        passwordPositiveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        passwordRestoreButton = passwordDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        passwordCancelButton = passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        restorePositiveButton = restoreDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        restoreCancelButton = restoreDialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        passwordPositiveButton.setOnClickListener {
            if (textLayout.error != null)
                return@setOnClickListener
            // A true return only disables the buttons; the dialog is closed by the isNeedPassword
            // observer.
            if (!pswManager.enterPassword(textLayout.editText?.text.toString()))
                textLayout.error = res.getString(R.string.password_incorrect_error)
            else
                buttonsEnable(false)
        }

        passwordRestoreButton.setOnClickListener {
            // The serial is shown as uppercase hex, so 48879 becomes "BEEF".
            val serial = pswManager.deviceSerial().toString(16).uppercase(Locale.ROOT)
            restoreDialog.setTitle("№ $serial")
            restoreDialog.show()
        }

        passwordCancelButton.setOnClickListener {
            pswManager.cancelPassword()
        }

        restorePositiveButton.setOnClickListener {
            if (restoreTextLayout.error != null)
                return@setOnClickListener
            // The code is uppercased before it is passed to restorePassword, without the
            // display-only prefix.
            val hex = restoreTextLayout.editText!!.text.toString().uppercase(Locale.getDefault())
            if (!pswManager.restorePassword(hex))
                restoreTextLayout.error = res.getString(R.string.password_incorrect_error)
            else
                buttonsEnable(false)
        }

        pswManager.isNeedPassword.observe(viewLifecycleOwner) { isNeedPassword ->
            if (!isNeedPassword) {
                // When no password is needed, both dialogs close and the password field is reset
                // for the next prompt.
                if (restoreDialog.isShowing)
                    restoreDialog.dismiss()
                if (passwordDialog.isShowing) {
                    passwordDialog.dismiss()
                    textLayout.editText?.text?.clear()
                    textLayout.error = null
                }
            } else {
                // If true arrives while a dialog is still open, the last attempt was rejected, so
                // the error goes on the input that is showing.
                buttonsEnable(true)
                if (restoreDialog.isShowing)
                    restoreTextLayout.error = res.getString(R.string.password_incorrect_error)
                else if (passwordDialog.isShowing)
                    textLayout.error = res.getString(R.string.password_incorrect_error)
                else {
                    // Neither dialog is open, so a fresh prompt is shown.
                    passwordDialog.create()
                    passwordDialog.show()
                }
            }
        }
    }

    fun destroy() {
        passwordDialog.dismiss()
        restoreDialog.dismiss()
    }

    /**
     * Covers the buttons of both dialogs, so a pending submission cannot be repeated from either
     * one.
     */
    private fun buttonsEnable(enable: Boolean) {
        passwordPositiveButton.isEnabled = enable
        passwordRestoreButton.isEnabled = enable
        passwordCancelButton.isEnabled = enable
        restorePositiveButton.isEnabled = enable
        restoreCancelButton.isEnabled = enable
    }
}
