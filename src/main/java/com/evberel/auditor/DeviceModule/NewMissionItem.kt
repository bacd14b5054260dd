/*
 * Describes one entry of an input form, whose constructor overload fixes its kind: checkbox, text
 * field, date-time field or button. Each constructor fills every other field with values fitting
 * that kind. Callers then keep the entered data in value or dateTimeValue. toString renders
 * date-time entries as text.
 */
package com.evberel.auditor.DeviceModule

import android.view.View
import com.evberel.auditor.App
import com.evberel.auditor.R
import java.lang.reflect.Type
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

class NewMissionItem
{
// Codes stored in viewType to tell entry kinds apart.
public companion object
  {
  public const val textLayout: Int = 0;
  public const val checkableLayout: Int = 1;
  public const val dateTimeLayout: Int = 2;
  public const val button: Int = 3;
  public const val sensor: Int = 4;
  }

  public val id: String
  public val viewType: Int
  public val description: String
  // Set to -1 by every constructor except the text-field one.
  public val inputType: Int
  public val suffixText: String?
  public val helperText: String?
  public val storedType: Type

  public var value: String = ""
  // Starts at creation time for every entry, including non-date ones; setting it to null makes
  // toString return an empty string.
  public var dateTimeValue: OffsetDateTime? = OffsetDateTime.now()
  public var hasError = false
  public val isChannel: Boolean
  public val isButton: Boolean
  // Must be assigned before it is read, otherwise Kotlin throws
  // UninitializedPropertyAccessException.
  public lateinit var onClick: View.OnClickListener

  public constructor(id: String, description: String)
  {
  this.id = id
  // A checkbox keeps its state as the text "false" or "true", matching its Boolean storedType.
  value = "false"
  viewType = checkableLayout
  this.description = description
  inputType = -1
  this.suffixText = null
  this.helperText = null
  this.storedType = Boolean::class.java
  isChannel = false
  isButton = false
  }

  public constructor(id: String, description: String, inputType: Int, storedType: Type, suffixText: String? = null, helperText: String? = null, isChannel: Boolean = false)
  {
  this.id = id
  this.viewType = textLayout
  this.description = description
  this.inputType = inputType
  this.suffixText = suffixText
  this.helperText = helperText
  this.storedType = storedType
  this.isChannel = isChannel
  isButton = false
  }

  public constructor(id: String, description: String, isDateTime: Boolean)
  {
  this.id = id
  this.viewType = dateTimeLayout
  this.description = description
  this.inputType = -1
  this.suffixText = null
  this.helperText = null
  this.storedType = LocalDateTime::class.java
  this.isChannel = false
  isButton = false
  }

  public constructor(isButton: Boolean, description: String? = null)
  {
  this.id = ""
  this.viewType = button
  // Without a description the button label comes from the app's button_confirm string resource.
  this.description = description ?: App.res.getString(R.string.button_confirm)
  this.inputType = -1
  this.suffixText = null
  this.helperText = null
  this.storedType = Boolean::class.java
  this.isChannel = false
  this.isButton = isButton
  }

  override fun toString(): String
  {
  // Only date-time entries get custom text, in the pattern day.month.year hours:minutes; other
  // kinds fall back to Any.toString.
  if (viewType == dateTimeLayout)
    {
    if (dateTimeValue == null)
      {
      return ""
      }
    val dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
    return dateTimeValue!!.format(dtf)
    }
  else
    {return super.toString()}
  }
}
