/*
 * Wraps an inflated button layout whose root view is the button itself, and exposes its label,
 * enabled flag and click handler as plain methods. The binding is inflated without attaching, so
 * the caller must add root() to a parent.
 */
package com.evberel.auditor.Widgets

import android.view.LayoutInflater
import android.view.ViewGroup
import com.evberel.auditor.databinding.WidgetButtonBinding

class ButtonWidget(inflater: LayoutInflater, container: ViewGroup?) {
	/* Private Data */
	private val fd_context 	= inflater.getContext()
	private val fd_binding 	= WidgetButtonBinding.inflate(inflater, container, false)
	
	/* Custom Functionality */
	public fun root()		= fd_binding.root
	
	public fun text() 		= fd_binding.root.text.toString()
	public fun setText(text: String) { fd_binding.root.setText(text) }
	public fun setText(textId: Int) { setText(fd_context.getString(textId)) }
	
	public fun isEnabled()	= fd_binding.root.isEnabled
	public fun setEnabled(flag: Boolean) { fd_binding.root.isEnabled = flag }
	
	public fun setClickHandler(fn: (() -> Unit)?) {
		// Passing null removes the current listener instead of keeping the previous one.
		if(fn == null) { fd_binding.root.setOnClickListener(null); return }
		fd_binding.root.setOnClickListener { fn() }
	}
}
