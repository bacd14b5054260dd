/*
 * Builds two Material dialogs, one for password entry and one for recovery, and shows or hides
 * them as the view model's password-required LiveData changes. When that value turns true, the
 * password dialog opens and cannot be cancelled. Its neutral button opens a restore dialog that
 * takes a 32-digit hex code. Text watchers flag bad input as the user types, and the button
 * handlers check those flags before calling the view model. The owner calls callMeAtOnDestroy so
 * neither dialog outlives its window.
 */
package com.evberel.auditor.ui.main.data

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import com.evberel.auditor.App.Companion.res
import com.evberel.auditor.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class PasswordHandler(context: Context, viewModel: DataViewModel, viewLifecycleOwner: LifecycleOwner) {
    private val passwordDialog: AlertDialog
    private val restoreDialog: AlertDialog
    /**
     * Wraps the password field. Its error state also decides whether the OK button submits
     * anything.
     */
    private val textLayout = TextInputLayout(
        context,
        null,
        com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox
    )
    private val restoreTextLayout = TextInputLayout(
        context,
        null,
        com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox
    )

    /**
     * Dismisses both dialogs when the host is destroyed, since the observer only dismisses them on
     * a false value.
     */
    fun callMeAtOnDestroy() {
        passwordDialog.dismiss()
        restoreDialog.dismiss()
    }

    init {
        passwordDialog = MaterialAlertDialogBuilder(context)
            .setTitle(res.getString(R.string.password_dialog_title))
            .setView(textLayout)
            .setPositiveButton(res.getString(R.string.ok)) { _, _ ->
            }
            .setNeutralButton(res.getString(R.string.password_restore_button_text)) { _, _ ->
            }.setNegativeButton(res.getString(R.string.cancel)) { _, _ ->
            }.create()
        // The restore dialog is titled with the device serial in hex
        restoreDialog =
            MaterialAlertDialogBuilder(context)
                .setTitle(viewModel.getDeviceSerial().toString(16))
                .setView(restoreTextLayout)
                .setPositiveButton(res.getString(R.string.ok)) { _, _ ->
                }.setNegativeButton(res.getString(R.string.cancel)) { _, _ ->
                }.create()
        textLayout.addView(TextInputEditText(context))
        restoreTextLayout.addView(TextInputEditText(context))
        textLayout.hint = res.getString(R.string.password_hint)
        textLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        restoreTextLayout.hint = res.getString(R.string.password_restore_hint)
        restoreTextLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        restoreTextLayout.prefixText = "0x"
        textLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The limit counts UTF-8 bytes, not characters. 128 ASCII letters pass, but 65
                // Cyrillic letters take 130 bytes and set the error.
                if (s != null && s.toString().toByteArray().size > 128) {
                    textLayout.error = res.getString(R.string.hint_bad_value)
                } else {
                    textLayout.error = null
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        restoreTextLayout.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The checks run in order, so a non-hex character reports a bad value even if the
                // text is also too short. For example, "12G" shows the bad-value error and "12AB"
                // shows the too-short one.
                if (s != null && "[^a-fA-F\\d]".toRegex().containsMatchIn(s)) {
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
        viewModel.getPasswordRequired().observe(viewLifecycleOwner) { required ->
            if (required) {
                // A new true value while the restore dialog is open means the submitted restore
                // code did not clear the requirement, so it is marked incorrect there.
                if (restoreDialog.isShowing) {
                    restoreTextLayout.error = res.getString(R.string.password_incorrect_error)
                }
                if (!passwordDialog.isShowing) {
                    passwordDialog.setCancelable(false)
                    passwordDialog.show()
                    // Buttons exist only after show(). Replacing their listeners here keeps the
                    // dialog open on a wrong password instead of letting it dismiss by default.
                    passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Blocks submission while the byte limit is exceeded or a wrong-password
                        // error is still shown. Typing runs the watcher, which clears the error.
                        if (textLayout.error != null) {
                            return@setOnClickListener
                        }
                        if (!viewModel.onPasswordEntered(textLayout.editText?.text.toString())) {
                            textLayout.error = res.getString(R.string.password_incorrect_error)
                        }
                    }
                    passwordDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                        restoreDialog.show()
                        restoreDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                            // Length is checked again because the watcher has not run on an
                            // untouched field, so an empty field has no error yet.
                            if (restoreTextLayout.error != null || restoreTextLayout.editText!!.text.length != 32) {
                                return@setOnClickListener
                            }
                            // Uppercasing makes "ab12…" and "AB12…" reach the view model as the
                            // same string.
                            viewModel.onRestorePasswordEntered(
                                restoreTextLayout.editText!!.text.toString()
                                    .uppercase(Locale.getDefault())
                            )
                        }
                    }
                    passwordDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                        // The replaced listener no longer dismisses the dialog by itself, so it is
                        // closed by hand here.
                        passwordDialog.dismiss()
                        viewModel.onPasswordCanceled()
                    }
                }
            } else {
                // A false value closes any open dialog. A later true shows the password dialog
                // again and reattaches its button listeners.
                if (restoreDialog.isShowing) {
                    restoreDialog.dismiss()
                }
                if (passwordDialog.isShowing) {
                    passwordDialog.dismiss()
                }
            }
        }
    }
}
