/*
 * Interface whose default methods report each implementing view holder as clickable and
 * long-clickable.
 */
package com.evberel.auditor

interface ItemClickSupportViewHolder {
    fun isClickable(): Boolean { return true }
    fun isLongClickable(): Boolean { return true }
}
