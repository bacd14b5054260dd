/*
 * Places two EditFloatWidget fields side by side in a horizontal LinearLayout and treats them as
 * one pair. Range limits go to both fields, and the pair reports an error if either field does.
 */
package com.evberel.auditor.Widgets

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.evberel.auditor.FloatRange
import com.evberel.auditor.R

class EditFloat2Widget	(inflater: LayoutInflater, container: ViewGroup?) {
	/* Private Data */
	private val fd_context 	= inflater.context
	private val fd_root		= LinearLayout(fd_context).also {
		it.orientation = LinearLayout.HORIZONTAL
		it.setBackgroundColor(fd_context.getColor(R.color.background))
	}
	
	// floats
	var l		: EditFloatWidget
	var r		: EditFloatWidget
	
	/* Custom Functionality */
	public fun root() = fd_root
	public fun isError() = l.isError() || r.isError()
	public fun setRange(range: FloatRange, notNaN: Boolean) {
		l.setRange(range, notNaN)
		r.setRange(range, notNaN)
	}
	
	/* Constructor */
	init {
		// getDimension returns pixels as a float, which is truncated for setMargins.
		val padding = fd_context.resources.getDimension(R.dimen.padding).toInt()
		
		l = EditFloatWidget(inflater, container)
		r = EditFloatWidget(inflater, container)

		// Zero width with weight 1 on both fields splits the row evenly. Only the left field gets
		// a right margin, which leaves one padding-wide gap between the two.
		l.root().layoutParams = LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.WRAP_CONTENT
		).apply {
			weight = 1f
			setMargins(0, 0, padding, 0)
		}

		r.root().layoutParams = LinearLayout.LayoutParams(
			0,
			LinearLayout.LayoutParams.WRAP_CONTENT
		).apply {
			weight = 1f
		}

		fd_root.addView(l.root())
		fd_root.addView(r.root())
	}
}
