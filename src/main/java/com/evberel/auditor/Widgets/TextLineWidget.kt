/*
 * Inflates a two-column text row and wraps its left and right TextViews as Items l and r, which
 * set text from strings or resource ids and toggle bold and enabled state; root() returns the row
 * view.
 */
package com.evberel.auditor.Widgets

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.evberel.auditor.databinding.WidgetTextBinding

class TextLineWidget(inflater: LayoutInflater, container: ViewGroup?) {

    private val context: Context = inflater.context
    /**
     * Because attachToParent is false, the caller must add root() to a container itself.
     */
    private val binding: WidgetTextBinding = WidgetTextBinding.inflate(inflater, container, false)

    val l: Item = Item(binding.leftText, context)
    val r: Item = Item(binding.rightText, context)

    fun root(): LinearLayout {
        return binding.root
    }

    class Item(private val fd_item: TextView, private val fd_context: Context) {
        fun text(): String {
            return fd_item.text.toString()
        }

        /**
         * Resolves the id through the inflater's context, then delegates to the String overload.
         */
        fun setText(textId: Int) {
            val text = fd_context.getString(textId)
            setText(text)
        }

        fun setText(text: String) {
            fd_item.text = text
        }

        fun setBold(flag: Boolean) {
            // Passing a null typeface keeps the default family and only applies the style.
            fd_item.setTypeface(null, if (flag) Typeface.BOLD else Typeface.NORMAL)
        }

        var isEnabled: Boolean
            get() = fd_item.isEnabled
            set(flag) {
                fd_item.isEnabled = flag
            }
    }
}
