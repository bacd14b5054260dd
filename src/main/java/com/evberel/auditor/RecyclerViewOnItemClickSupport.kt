/*
 * RecyclerView extensions that get an ItemClickSupport from ItemClickSupport.addTo and configure
 * it through a receiver block; onItemClick and onItemLongClick only register their callback inside
 * that block.
 */
package com.evberel.auditor

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal fun RecyclerView.addItemClickSupport(configuration: ItemClickSupport.() -> Unit = { }): ItemClickSupport {
    val itemClickSupport = ItemClickSupport.addTo(this)
    // The block runs after addTo, so it configures the instance that is returned.
    configuration(itemClickSupport)

    return itemClickSupport
}

internal fun RecyclerView.removeItemClickSupport() = ItemClickSupport.removeFrom(this)

internal fun RecyclerView.onItemClick(onClick: (recyclerView: RecyclerView, position: Int, v: View) -> Unit) {
    addItemClickSupport { onItemClick(onClick) }
}

internal fun RecyclerView.onItemLongClick(onLongClick: (recyclerView: RecyclerView, position: Int, v: View) -> Boolean) {
    addItemClickSupport { onItemLongClick(onLongClick) }
}
