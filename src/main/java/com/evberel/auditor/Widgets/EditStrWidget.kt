/*
 * Wraps an inflated text input layout as a text field with an optional non-empty rule and an
 * optional byte-size limit. Each edit reaches the watcher, which reruns fn_updateError on the new
 * text. Only if the text differs from fd_string does it then store the text and call the text
 * handler, so the error state is current when the handler runs. Unlike the numeric fields it has
 * no visibility control, and setError depends only on the enabled state.
 */
package com.evberel.auditor.Widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes

import com.evberel.auditor.R
import com.evberel.auditor.databinding.WidgetEditBinding
import com.google.android.material.textfield.TextInputEditText

class EditStrWidget(inflater: LayoutInflater, container: ViewGroup?)
{
    private val fd_context = inflater.context
    private val fd_binding = WidgetEditBinding.inflate(inflater, container, false)

    /**
     * This is the last text passed to the handler. It starts empty so that the empty text set in
     * init triggers no call.
     */
    private var fd_string = ""
    private var fd_limSize = -1
    private var fd_notEmpty = false

    private var fd_textChangeHandlerFn: ((String) -> Unit)? = null
    private var fd_errorChangeHandlerFn: ((Boolean) -> Unit)? = null

    init {
        (fd_binding.root.editText as? TextInputEditText)?.run {
            inputType = InputType.TYPE_CLASS_TEXT

            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val str = s?.toString() ?: ""

                    fn_updateError(str)

                    if (fd_string != str) {
                        fd_string = str
                        fd_textChangeHandlerFn?.invoke(fd_string)
                    }
                }
            })

            // Runs the watcher once so the initial error state follows the limits, which still
            // allow empty text at this point.
            setText("")
        }
    }

    fun root() = fd_binding.root

    fun setHint(@StringRes hint: Int) = setHint(fd_context.getString(hint))

    fun setHint(hint: String?) {
        fd_binding.root.hint = hint
    }

    fun setTextChangeHandler(fn: ((String) -> Unit)?) {
        fd_textChangeHandlerFn = fn
    }

    fun text(): String = fd_binding.root.editText?.text.toString()

    fun setText(@StringRes text: Int) = setText(fd_context.getString(text))

    fun setText(text: String) {
        fd_binding.root.editText?.setText(text)
    }
    
    /**
     * Rechecks the current text at once, so setting notEmpty on a blank field shows the no-input
     * error straight away.
     */
    fun setLimit(limSizeUtf8: Int, notEmpty: Boolean) {
        fd_limSize = limSizeUtf8
        fd_notEmpty = notEmpty

        fn_updateError(text())
    }

    fun setUnits(@StringRes units: Int) = setUnits(fd_context.getString(units))

    fun setUnits(units: String?) {
        fd_binding.root.suffixText = units
    }

    fun isEnabled(): Boolean = fd_binding.root.isEnabled

    fun setEnabled(isEnabled: Boolean) {
        // Order matters because setError is ignored while the field is disabled: enable before
        // rechecking, and clear before disabling.
        if (isEnabled) {
            fd_binding.root.isEnabled = true
            fn_updateError(text())
        } else {
            setError(null)
            fd_binding.root.isEnabled = false
        }
    }

    fun setErrorChangeHandler(fn: ((Boolean) -> Unit)?) {
        fd_errorChangeHandlerFn = fn
    }

    fun isError() = fd_binding.root.error != null

    fun setError(@StringRes error: Int) = setError(fd_context.getString(error))

    fun setError(error: String?) {
        if (fd_binding.root.isEnabled) {
            val hasError = fd_binding.root.error != null
            fd_binding.root.error = error

            if (error == null)
                fd_binding.root.isErrorEnabled = false

            // notify only when the error state flips
            if (hasError != (error != null))
                fd_errorChangeHandlerFn?.invoke(!hasError)
        }
    }

    private fun fn_updateError(str: String) {
        // a negative limit means no size limit; the limit counts UTF-8 bytes
        if (fd_notEmpty && str.isEmpty())
            setError(R.string.error_noInput)
        else if (fd_limSize >= 0 && str.toByteArray().size > fd_limSize)
            setError(R.string.error_tooLong)
        else
            setError(null)
    }
}
