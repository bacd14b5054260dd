/*
 * Delivers click and long-click events from the rows of one RecyclerView, together with each row's
 * adapter position. addTo returns the instance kept in the view's tag or builds one, and the init
 * block stores that instance in the tag and registers the attach listener. Rows get their view
 * listeners only as they attach. A row attached before a callback is set gets no listener until it
 * attaches again. removeFrom unregisters the attach listener and clears the tag.
 */
package com.evberel.auditor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Click and long-click listeners for the rows of a RecyclerView, given the row's adapter position.
 * One instance is kept on the RecyclerView under R.id.item_click_support; a row whose holder is an
 * ItemClickSupportViewHolder that is not (long-)clickable gets no listener.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: ((recyclerView: RecyclerView, position: Int, v: View) -> Unit)? = null
    private var onItemLongClickListener: ((recyclerView: RecyclerView, position: Int, v: View) -> Boolean)? = null

    private val onClickListener = View.OnClickListener { v ->
        val holder = recyclerView.getChildViewHolder(v)
        // bindingAdapterPosition is RecyclerView.NO_POSITION (-1) while the row has no position in
        // its adapter, for example during removal, and that value is passed on unchanged.
        onItemClickListener?.invoke(recyclerView, holder.bindingAdapterPosition, v)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        val holder = recyclerView.getChildViewHolder(v)
        // With no long-click callback the result is false, so the event is left unconsumed.
        onItemLongClickListener?.invoke(recyclerView, holder.bindingAdapterPosition, v) ?: false
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // A holder of any other type casts to null, and null != false is true, so such rows
            // count as clickable; only an explicit false from isClickable or isLongClickable skips
            // the listener.
            val holder = recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder
            if (onItemClickListener != null && holder?.isClickable() != false) {
                view.setOnClickListener(onClickListener)
            }
            if (onItemLongClickListener != null && holder?.isLongClickable() != false) {
                view.setOnLongClickListener(onLongClickListener)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        // Because of this tag, a second addTo on the same RecyclerView returns this instance
        // instead of registering a second attach listener.
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun onItemClick(listener: (recyclerView: RecyclerView, position: Int, v: View) -> Unit): ItemClickSupport {
        onItemClickListener = listener
        return this
    }

    fun onItemLongClick(listener: (recyclerView: RecyclerView, position: Int, v: View) -> Boolean): ItemClickSupport {
        onItemLongClickListener = listener
        return this
    }

    private fun detach() {
        // This only stops new rows from being wired as they attach; listeners already set on
        // attached row views stay on them.
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        recyclerView.setTag(R.id.item_click_support, null)
    }

    companion object {
        fun addTo(view: RecyclerView): ItemClickSupport =
            view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)

        fun removeFrom(view: RecyclerView): ItemClickSupport? {
            val support = view.getTag(R.id.item_click_support) as? ItemClickSupport
            support?.detach()
            return support
        }
    }
}
