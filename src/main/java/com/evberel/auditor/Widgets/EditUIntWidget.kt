/*
 * Wraps an inflated text input layout as an unsigned integer field whose value is null when the
 * text is empty or does not parse. Edits flow from the watcher into fn_setValue, which parses with
 * toUIntOrNull and reruns fn_updateError. It then calls the value handler only if the nullable
 * value changed. setValue, setRange, setEnabled and setVisible all feed the same check, and
 * setError reports through the error handler only while the field is enabled and visible.
 */
package com.evberel.auditor.Widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes

import com.evberel.auditor.R
import com.evberel.auditor.databinding.WidgetEditBinding
import com.google.android.material.textfield.TextInputEditText

import kotlin.ranges.UIntRange

class EditUIntWidget(inflater: LayoutInflater, container: ViewGroup?)
{
    private val fd_context = inflater.context
    private val fd_binding = WidgetEditBinding.inflate(inflater, container, false)

    private var fd_value: UInt? = null
    /**
     * Null means no bound at all, so the range check is skipped.
     */
    private var fd_range: UIntRange? = null
    private var fd_notNull = false

    private var fd_valueChangeHandlerFn: ((UInt?) -> Unit)? = null
    private var fd_errorChangeHandlerFn: ((Boolean) -> Unit)? = null

    init {
        (fd_binding.root.editText as? TextInputEditText)?.run {
            inputType = InputType.TYPE_CLASS_NUMBER

            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { fn_setValue(s?.toString() ?: "") }
            })

            setText(fd_value?.toString() ?: "")
        }
    }

    fun root() = fd_binding.root

    fun setHint(@StringRes hint: Int) = setHint(fd_context.getString(hint))

    fun setHint(hint: String?) {
        fd_binding.root.hint = hint
    }

    fun text(): String = fd_binding.root.editText?.text.toString()

    fun setText(@StringRes text: Int) = setText(fd_context.getString(text))

    fun setText(text: String) {
        fd_binding.root.editText?.setText(text)
    }

    fun setValueChangeHandler(fn: ((UInt?) -> Unit)?) {
        fd_valueChangeHandlerFn = fn
    }

    fun value() = fd_value

    /**
     * Null becomes empty text, which the watcher turns back into a null value.
     */
    fun setValue(value: UInt?) {
        setText("${value ?: ""}")
    }

    fun setRange(range: UIntRange?, notNull: Boolean) {
        fd_range = range
        fd_notNull = notNull

        fn_updateError()
    }

    fun setUnits(@StringRes units: Int) = setUnits(fd_context.getString(units))

    fun setUnits(units: String?) {
        fd_binding.root.suffixText = units
    }

    fun isEnabled(): Boolean = fd_binding.root.isEnabled

    fun setEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            fd_binding.root.isEnabled = true
            fn_updateError()
        } else {
            setError(null)
            fd_binding.root.isEnabled = false
        }
    }

    fun isVisible(): Boolean = fd_binding.root.visibility == View.VISIBLE

    /**
     * Show before rechecking and clear before hiding, since setError is ignored for a hidden
     * field.
     */
    fun setVisible(isVisible: Boolean) {
        if (isVisible) {
            fd_binding.root.visibility = View.VISIBLE
            fn_updateError()
        } else {
            setError(null)
            fd_binding.root.visibility = View.GONE
        }
    }

    fun setErrorChangeHandler(fn: ((Boolean) -> Unit)?) {
        fd_errorChangeHandlerFn = fn
    }

    fun isError() = fd_binding.root.error != null

    fun setError(@StringRes error: Int) = setError(fd_context.getString(error))

    fun setError(error: String?) {
        if (fd_binding.root.run { isEnabled && visibility == View.VISIBLE }) {
            val hasError = fd_binding.root.error != null
            fd_binding.root.error = error

            if (error == null)
                fd_binding.root.isErrorEnabled = false

            // notify only when the error state flips
            if (hasError != (error != null))
                fd_errorChangeHandlerFn?.invoke(!hasError)
        }
    }

    private fun fn_setValue(str: String) {
        val prvValue = fd_value
        // Text that overflows UInt or holds a sign, such as "4294967296" or "-1", parses to null
        // just like empty text.
        fd_value = str.toUIntOrNull()

        fn_updateError()

        // Going from empty text to unparsable text keeps the value null, so no handler is called
        // even though the error changes.
        if (prvValue != fd_value)
            fd_valueChangeHandlerFn?.invoke(fd_value)
    }

    private fun fn_updateError()
    {
        if (text().isEmpty()) {
            if (fd_notNull)
                setError(R.string.error_noInput)
            else
                setError(null)
        }
        else {
            // The format error is checked before the range. A null range makes the contains
            // comparison null rather than false, so no range error is set.
            if (fd_value == null) {
                setError(R.string.error_format)
            }
            else if (fd_range?.contains(fd_value!!) == false) {
                // a range starting at zero only has an upper bound worth showing
                if (fd_range!!.first==0u)
                    // With range 0u..10u an input of 11 shows the max message with 10. With
                    // 5u..10u an input of 3 shows the range message with 5 and 10.
                    setError(fd_context.getString(R.string.error_max_args, "${fd_range!!.last}"))
                else
                    setError(fd_context.getString(R.string.error_range_args, "${fd_range!!.first}", "${fd_range!!.last}"))
            }
            else
                setError(null)
        }
    }
}
