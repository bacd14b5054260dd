/*
 * Singleton holding two global mutable flags and one optional callback.
 */
package com.evberel.auditor

object Repo {
    var isExpert = false
    var preventBack = false
    var backCallback: (() -> Unit)? = null
}
