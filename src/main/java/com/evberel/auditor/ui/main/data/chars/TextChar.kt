/*
 * Plain text characteristic whose value and unit are kept exactly as given.
 */
package com.evberel.auditor.ui.main.data.chars

class TextChar(
    override val key: DataChar.Keys,
    override val value: String? = null,
    override val measUnit: String? = null
) : DataChar
