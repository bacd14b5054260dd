/*
 * Builds a full-width separator line whose height comes from the single dimension resource, and
 * lets callers set its top and bottom margins.
 */
package com.evberel.auditor.Widgets

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.evberel.auditor.R
import com.evberel.auditor.databinding.WidgetLineBinding

class LineWidget(inflater: LayoutInflater, container: ViewGroup?)
{
    private val fd_context = inflater.context
    private val fd_binding = WidgetLineBinding.inflate(inflater, container, false)
    /**
     * The root keeps this same params object, so setMarginId changes the margins by mutating it in
     * place. Dimensions are read as pixels and truncated to Int.
     */
    private val fd_layoutConfig = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        fd_context.resources.getDimension(R.dimen.single).toInt()
    )

    init {
        fd_binding.root.run { layoutParams = fd_layoutConfig }
    }

    fun root() = fd_binding.root

    // up and down are dimension resource ids; null means no margin
    fun setMarginId(up: Int?, down: Int?) {
        fd_layoutConfig.setMargins(
            0,
            if (up != null) fd_context.resources.getDimension(up).toInt() else 0,
            0,
            if (down != null) fd_context.resources.getDimension(down).toInt() else 0
        )
    }
}
