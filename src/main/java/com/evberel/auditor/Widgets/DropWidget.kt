/*
 * Turns a text-input layout with an AutoCompleteTextView inside into a drop-down choice keyed by
 * index into the current list of texts. Every path that changes the shown text also resolves it to
 * an index and passes it to fn_setValue, which stores it and notifies the handler. -1 means no
 * match or no selection.
 */
package com.evberel.auditor.Widgets

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import com.evberel.auditor.databinding.WidgetDropBinding

class DropWidget(inflater: LayoutInflater, container: ViewGroup?) {
	/* Private Data */
	private val fd_context 	= inflater.context
	private val fd_binding 	= WidgetDropBinding.inflate(inflater, container, false)
	private var fd_texts		= listOf<String>()
	private var fd_value		= -1
	private var fd_onlyDiffValueEvent 		= true
	private var fd_valueChangeHandler : ((Int, Boolean)->Unit)?	= null
	
	
	/* Custom Functionality */
	public fun root()				= fd_binding.root
	public fun setHint(hint: String){ fd_binding.root.setHint(hint) }
	public fun setHint(hintId: Int) 	{ setHint(fd_context.getString(hintId)) }
	
	public fun text() = fd_binding.root.editText?.text.toString()
	/**
	 * The value becomes the first position of text in the list, or -1 if it is absent.
	 */
	public fun setText(text: String) { fn_setText(text); fn_setValue(fd_texts.indexOf(text)) }
	public fun setText(textId: Int) { setText(fd_context.getString(textId)) }
	
	/**
	 * Keeps the shown text and looks up its index again in the new list. For example, text "B"
	 * with new list [C, B] gives value 1.
	 */
	public fun setTexts(texts: List<String>) { fn_setTexts(texts); fn_setValue(fd_texts.indexOf(text())) }
	public fun setTexts(texts: List<String>, text: String) { fn_setTexts(texts); setText(text) }
	public fun setTexts(texts: List<String>, value: Int)  { fn_setTexts(texts); setValue(value) }
	
	public fun setValueChangeHandler(diffOnly: Boolean, fn:((Int, Boolean)->Unit)?) { fd_onlyDiffValueEvent = diffOnly; fd_valueChangeHandler = fn }
	public fun value() = fd_value
	public fun setValue(value: Int) {
		// An out-of-range index clears the field. For example, setValue(5) on a two-item list
		// shows "" and stores -1.
		if(value >= 0 && value < fd_texts.count()) { fn_setText(fd_texts[value]); fn_setValue(value) }
		else { fn_setText(""); fn_setValue(-1) }
	}
	
	public fun isEnabled() = fd_binding.root.isEnabled
	public fun setEnabled(flag: Boolean) {
		fd_binding.root.isEnabled = flag
	}
	
	
	/**
	 * The false filter flag sets the text without filtering the drop-down entries.
	 */
	private fun fn_setText(text: String) {
		(fd_binding.root.editText as? AutoCompleteTextView)?.setText(text, false)
	}
	
	private fun fn_setTexts(texts: List<String>) {
		(fd_binding.root.editText as? AutoCompleteTextView)?.setAdapter(ArrayAdapter(
			fd_context, android.R.layout.simple_dropdown_item_1line, texts
		))
		fd_texts = texts
	}
	
	private fun fn_setValue(v: Int, isUser: Boolean = false) {
		// When diffOnly is false, the handler also fires when the same index is chosen again.
		// isUser is true only for taps on the list.
		if(fd_value != v || !fd_onlyDiffValueEvent) {
			fd_value = v
			fd_valueChangeHandler?.invoke(fd_value, isUser)
		}
	}
	
	
	/* Listeners */
	init {
		(fd_binding.root.editText as? AutoCompleteTextView)?.setOnItemClickListener { _, _, position, _ -> fn_setValue(position, true) }
	}
}
