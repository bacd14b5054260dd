/*
 * Describes one row of a form-style list, and the constructor used decides its viewType: text
 * field, date-time, button or checkbox. Each constructor assigns every read-only property and
 * fills the ones its row kind does not use with null, -1 or false. storedType records the Java
 * type the row's value stands for. Input is kept as text in value, or in dateTimeValue for
 * date-time rows, and toString renders the date-time for display.
 */
package com.evberel.auditor.ui.main.data

import android.view.View

import com.evberel.auditor.App
import com.evberel.auditor.R

import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class NewMissionItem {
    val viewType: Int
    val id: String
    val description: String
    val inputType: Int
    val suffixText: String?
    val helperText: String?
    var value: String = ""
    /**
     * Every item, not only date-time rows, starts at the current time and offset when it is built.
     */
    var dateTimeValue: OffsetDateTime? = OffsetDateTime.now()
    val storedType: Type
    var hasError: Boolean
    val isChannel: Boolean
    val isButton: Boolean

    /**
     * Must be assigned before it is read; otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onClick: View.OnClickListener

    internal constructor(
        id: String,
        description: String,
        inputType: Int,
        storedType: Type,
        suffixText: String? = null,
        helperText: String? = null,
        isChannel: Boolean = false
    ) {
        this.id = id
        this.viewType = textLayout
        this.description = description
        this.inputType = inputType
        this.suffixText = suffixText
        this.helperText = helperText
        this.storedType = storedType
        this.hasError = false
        this.isChannel = isChannel
        this.isButton = false
    }

    internal constructor(
        id: String,
        description: String,
        isDateTime: Boolean
    ) {
        this.id = id
        this.viewType = dateTimeLayout
        this.description = description
        this.inputType = -1
        this.suffixText = null
        this.helperText = null
        this.storedType = LocalDateTime::class.java
        this.hasError = false
        this.isChannel = false
        this.isButton = false
    }

    /**
     * Without a description, the label comes from the confirm string resource.
     */
    constructor(isButton: Boolean, description: String? = null) {
        this.id = ""
        this.viewType = button
        this.description = description ?: App.res.getString(R.string.button_confirm)
        this.inputType = -1
        this.suffixText = null
        this.helperText = null
        this.storedType = Boolean::class.java
        this.hasError = false
        this.isChannel = false
        this.isButton = isButton
    }

    /**
     * Checkbox rows start with value "false" and keep their state as text, while storedType is
     * Boolean.
     */
    constructor(id: String, description: String) {
        this.id = id
        this.value = "false"
        this.viewType = checkableLayout
        this.description = description
        this.inputType = -1
        this.suffixText = null
        this.helperText = null
        this.storedType = Boolean::class.java
        this.hasError = false
        this.isChannel = false
        this.isButton = false
    }

    /**
     * Date-time rows print as day.month.year hours:minutes, or as empty text if dateTimeValue is
     * null. Other rows fall back to Object's default string.
     */
    override fun toString() = when (viewType) {
        dateTimeLayout -> {
            dateTimeValue?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")) ?: ""
        }
        else -> {
            super.toString()
        }
    }

    companion object {
        const val textLayout = 0
        const val checkableLayout = 1
        const val dateTimeLayout = 2
        const val button = 3
        const val sensor = 4
    }
}
