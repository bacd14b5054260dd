/*
 * Wraps an inflated text input layout as a decimal number field that turns its text into a Float,
 * checks it, and reports value and error changes to callers. Every edit, whether typed or made
 * through setText or setValue, goes from the text watcher into fn_setValue. That method parses the
 * text, reruns fn_updateError and only then fires the value handler, so a handler that calls
 * isError() sees the state for the new value. Messages go through setError, which does nothing
 * while the field is disabled or hidden.
 */
package com.evberel.auditor.Widgets

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes

import com.evberel.auditor.FloatRange
import com.evberel.auditor.FloatUtils
import com.evberel.auditor.R
import com.evberel.auditor.databinding.WidgetEditBinding
import com.google.android.material.textfield.TextInputEditText

class EditFloatWidget(inflater: LayoutInflater, container: ViewGroup?)
{
    private val fd_context = inflater.context
    private val fd_binding = WidgetEditBinding.inflate(inflater, container, false)

    /**
     * NaN is the no-number state, and fn_updateError reports non-empty text that leaves it NaN as
     * a format error.
     */
    private var fd_value = Float.NaN
    private var fd_range = FloatRange()
    private var fd_notNaN = false

    private var fd_valueChangeHandlerFn: ((Float) -> Unit)? = null
    private var fd_errorChangeHandlerFn: ((Boolean) -> Unit)? = null

    /**
     * The fields above are set before this block runs, which matters because the setText below
     * fires the watcher and reads fd_range and fd_notNaN. The handlers are still null at that
     * point, so no callback fires during construction.
     */
    init {
        (fd_binding.root.editText as? TextInputEditText)?.run {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED

            addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    fn_setValue(s?.toString() ?: "")
                }
            })

            setText(FloatUtils.toString(fd_value))
        }
    }

    fun root() = fd_binding.root

    fun setHint(@StringRes hint: Int) = setHint(fd_context.getString(hint))

    fun setHint(hint: String?) {
        fd_binding.root.hint = hint
    }

    fun text(): String = fd_binding.root.editText?.text.toString()

    fun setText(@StringRes text: Int) = setText(fd_context.getString(text))

    /**
     * Changing the EditText text runs the watcher, so value() and the error state are already
     * updated when this returns.
     */
    fun setText(text: String) {
        fd_binding.root.editText?.setText(text)
    }

    fun setValueChangeHandler(fn: ((Float) -> Unit)?) {
        fd_valueChangeHandlerFn = fn
    }

    fun value() = fd_value

    fun setValue(value: Float) {
        setText(FloatUtils.toString(value))
    }

    fun setRange(range: FloatRange, notNaN: Boolean) {
        fd_range = range
        fd_notNaN = notNaN

        fn_updateError()
    }

    fun setUnits(@StringRes units: Int) = setUnits(fd_context.getString(units))

    fun setUnits(units: String?) {
        fd_binding.root.suffixText = units
    }

    fun isEnabled(): Boolean = fd_binding.root.isEnabled

    fun setEnabled(isEnabled: Boolean) {
        // Enable before rechecking and clear before disabling, because setError is ignored while
        // the field is disabled. In the other order a stale error would stay on a disabled field,
        // or a new one would be dropped.
        if (isEnabled) {
            fd_binding.root.isEnabled = true
            fn_updateError()
        } else {
            setError(null)
            fd_binding.root.isEnabled = false
        }
    }

    fun isVisible(): Boolean = fd_binding.root.visibility == View.VISIBLE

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
                // The argument is the new state: a first message gives true and clearing an
                // existing one gives false. Replacing one message with another gives no call.
                fd_errorChangeHandlerFn?.invoke(!hasError)
        }
    }

    private fun fn_setValue(str: String) {
        val prvValue = fd_value
        fd_value = FloatUtils.fromString(str)

        fn_updateError()

        // boxed comparison, so NaN equals NaN
        if (!prvValue.equals(fd_value))
            fd_valueChangeHandlerFn?.invoke(fd_value)
    }

    private fun fn_updateError()
    {
        // The text is tested rather than fd_value, so empty input gets the no-input rule instead
        // of a format error.
        if (text().isEmpty()) {
            if (fd_notNaN)
                setError(R.string.error_noInput)
            else
                setError(null)
        }
        else {
            if (fd_value.isNaN()) {
                setError(R.string.error_format)
            }
            else if (!fd_range.inRange(fd_value)) {
                // The message names whichever bounds are numbers. If -1 falls outside a range with
                // l 0 and h NaN, the min message shows 0; with both bounds set, the range message
                // shows both.
                if (!fd_range.l.isNaN() && !fd_range.h.isNaN())
                    setError(fd_context.getString(R.string.error_range_args, FloatUtils.toString(fd_range.l), FloatUtils.toString(fd_range.h)))
                else if (!fd_range.l.isNaN())
                    setError(fd_context.getString(R.string.error_min_args, FloatUtils.toString(fd_range.l)))
                else
                    setError(fd_context.getString(R.string.error_max_args, FloatUtils.toString(fd_range.h)))
            }
            else
                setError(null)
        }
    }
}
