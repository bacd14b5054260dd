/*
 * Turns a text-input field into a date-time entry. The text is the source of truth: every edit,
 * whether typed, set through setText or setValue, or produced by the pickers, passes through a
 * TextWatcher into fn_setUnixTime. fn_setUnixTime parses the text into fd_unixTime, recomputes the
 * error and reports a changed value. Errors are shown only while the field is enabled and visible.
 * Each change of the error state is reported to the error handler.
 */
package com.evberel.auditor.Widgets

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime
import com.evberel.auditor.databinding.WidgetEditBinding
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime

class EditDateTimeWidget(inflater: LayoutInflater, container: ViewGroup?, fManager: FragmentManager) {
	/* Private Data */
	private val fd_context 	= inflater.context
	private val fd_binding 	= WidgetEditBinding.inflate(inflater, container, false)
	private val fd_fManager	= fManager
	
	/**
	 * Holds the parsed form of the current text. The watcher keeps it in step with the field.
	 */
	private val fd_unixTime	= UnixTime()
	
	private var fd_notEmpty 	= false
	private var fd_futureOnly	= false
	
	private var fd_errorChangeHandlerFn : ((Boolean)->Unit)?	= null
	private var fd_valueChangeHandlerFn : ((UnixTime)->Unit)?	= null
	
	
	/* Custom Functionality */
	public fun root()				= fd_binding.root
	public fun setHint(hint: String){ fd_binding.root.setHint(hint) }
	public fun setHint(hintId: Int) 	{ setHint(fd_context.getString(hintId)) }
	
	public fun text() = fd_binding.root.editText?.text.toString()
	public fun setText(text: String) { fd_binding.root.editText?.setText(text) }
	public fun setText(textId: Int)  { setText(fd_context.getString(textId)) }
	
	public fun setValueChangeHandler(fn: ((UnixTime)->Unit)?) { fd_valueChangeHandlerFn = fn }
	public fun value() 				= fd_unixTime.copy()
	/**
	 * Only writes text. The parsing, error check and change event follow through the text watcher.
	 */
	public fun setValue(unixTime: UnixTime){
		setText(unixTime.toString())
	}
	
	public fun setLimit(futureOnly: Boolean, notEmpty: Boolean) {
		fd_futureOnly 	= futureOnly
		fd_notEmpty 	= notEmpty
		fn_updateError()
	}
	
	public fun isEnabled()		= fd_binding.root.isEnabled
	public fun setEnabled(flag: Boolean) {
		// The order matters. The field is enabled before the error is recomputed, because setError
		// ignores disabled fields. When disabling, the error is cleared while the field is still
		// enabled, so the clear is not skipped and the error handler hears about it.
		if(flag) {
			fd_binding.root.isEnabled = true
			fn_updateError()
		} else {
			setError(null)
			fd_binding.root.isEnabled = false
		}
	}
	
	public fun isVisible()		= fd_binding.root.visibility == View.VISIBLE
	public fun setVisible(flag: Boolean) {
		if(flag) {
			fd_binding.root.visibility = View.VISIBLE
			fn_updateError()
		} else {
			setError(null)
			fd_binding.root.visibility = View.GONE
		}
	}
	
	public fun setErrorChangeHandler(fn: ((Boolean)->Unit)?) { fd_errorChangeHandlerFn = fn }
	
	public fun isError() 		= fd_binding.root.error != null
	public fun setError(errorId: Int){ setError(fd_context.getString(errorId)) }
	public fun setError(error: String?) {
		fd_binding.root.apply {
			// While disabled or hidden, no error is shown or reported. setEnabled and setVisible
			// clear the error before hiding.
			if(!isEnabled || visibility != View.VISIBLE) return
			
			// prepare
			val oldError = this.error != null
			
			// set error
			this.error = error
			// Also turns the error area off, so the layout drops the space it reserved for the
			// message.
			if(error == null) isErrorEnabled = false
			
			// trigger error change event
			if(oldError != (error != null)) {
				// The handler fires only when the error state changes, so !oldError is the new
				// state.
				fd_errorChangeHandlerFn?.invoke(!oldError)
			}
		}
	}
	
	private fun fn_setUnixTime(str: String) {
		// check value
		val unix = fd_unixTime.copy()
		if(str.isEmpty()) fd_unixTime.clear()
		else fd_unixTime.fromString(str)
		
		// update error
		fn_updateError()
		
		// trigger event
		if(unix != fd_unixTime) {
			fd_valueChangeHandlerFn?.invoke(fd_unixTime.copy())
		}
	}
	
	/**
	 * Checks in priority order: unparsable text first, then emptiness against fd_notEmpty, then a
	 * time in the past when fd_futureOnly is set. If none applies, the error is cleared.
	 */
	private fun fn_updateError() {
		// edit is empty ?
		val empty = text().isEmpty()
		
		if(!empty && fd_unixTime.isInvalid)
			// edit isn't empty but invalid format
			setError(R.string.error_dateTimeFormat)
		else if(empty) {
			// edit is empty in any case
			if(fd_notEmpty)
				// required to be not empty
				setError(R.string.error_noInput)
			else setError(null)
		} else if(fd_futureOnly) {
			// Reached only with non-empty text that parsed as valid, which is why dt is read as
			// non-null here.
			if(fd_unixTime.dt!!.isBefore(OffsetDateTime.now())) {
				// display message no past datetime
				setError(R.string.error_isPastTime)
			} else setError(null)
		} else setError(null)
	}
	
	/* Listeners */
	init {
		// editText
		(fd_binding.root.editText as? TextInputEditText)?.apply {
			addTextChangedListener(object : TextWatcher {
				override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
				override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
				// Null text is treated as empty, which clears the value.
				override fun afterTextChanged(s: Editable?) = fn_setUnixTime(s?.toString() ?: "")
			})
			// The watcher is added first, so this initial text is parsed and checked at once.
			setText(fd_unixTime.toString())
		}
		
		fd_binding.root.apply {
			endIconMode = TextInputLayout.END_ICON_CUSTOM
			endIconDrawable = fd_context.getDrawable(R.drawable.calendar_32)
			
			// The icon opens a date picker. Confirming it opens a 24-hour time picker preset to
			// the current local time, and confirming that writes the combined result into the
			// field.
			setEndIconOnClickListener {
				// date selector
				val date = MaterialDatePicker.Builder
					.datePicker()
					.setTitleText(R.string.title_selectDate)
					.setSelection(MaterialDatePicker.todayInUtcMilliseconds())
					.setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
					.build().also {
						// time selector
						it.addOnPositiveButtonClickListener { _ ->
							MaterialTimePicker.Builder()
								.setTimeFormat(TimeFormat.CLOCK_24H)
								.setHour(LocalDateTime.now().hour)
								.setMinute(LocalDateTime.now().minute)
								.setTitleText(R.string.title_selectTime)
								.build().apply {
									// datetime compile
									addOnPositiveButtonClickListener { _ ->
										val sec = it.selection?.let { selection ->
											selection / 1000 + hour * 3600 + minute * 60
										} ?: 0L
										
										val unix = UnixTime()
										unix.setLocalUnix(sec)
										// Writing the text, rather than setting fd_unixTime
										// directly, sends the picked value through the watcher
										// like a typed one.
										fd_binding.root.editText?.setText(unix.toString())
									}
								}.show(fd_fManager, "time")
						}
					}
				
				date.show(fd_fManager, "date")
			}
		}
	}
}
