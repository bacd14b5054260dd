/*
 * Backs a RecyclerView form for setting up a new mission. Each row is a NewMissionItem in
 * itemClassList: eleven fixed fields created in init, then, once setChannelNum runs, a high/low
 * pair per channel and a trailing button. Row holders write user edits straight back into their
 * bound item (value, dateTimeValue, hasError). That makes the list the shared state that getValues
 * reads and that applyTemplate and acceptDateTimeResult fill. Callers must call setChannelNum
 * before setButtonCallback, and setDateTimeCallback before the date field's end icon is tapped;
 * the host then returns the picked time through acceptDateTimeResult.
 */
package com.evberel.auditor.ui.main.data

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentButtonBinding
import com.evberel.auditor.databinding.FragmentDatetimeItemBinding
import com.evberel.auditor.databinding.FragmentSwitchItemBinding
import com.evberel.auditor.databinding.FragmentTextItemBinding
import com.evberel.auditor.databinding.ListSensorItemBinding
import com.evberel.auditor.ui.main.data.version1.MissionInfo
import com.evberel.auditor.ui.main.data.version1.NewMissionConfig
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import timber.log.Timber

class NewMissionAdapter(val version: UShort) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Row order is adapter order, so list indices double as adapter positions in every notify
     * call. Channel rows always come in high/low pairs that follow the fixed fields, and the
     * button, once added, is last.
     */
    private val itemClassList = mutableListOf<NewMissionItem>()
    /**
     * Stays -1 until setChannelNum runs; any other value means channel rows and a button are
     * already in the list.
     */
    private var channelNum: Int = -1
    /**
     * Invoked from the date row's end icon; dateTimeCallbackSet records whether it was assigned,
     * and the click handler checks that flag before calling it.
     */
    private lateinit var dateTimeCallback: () -> Unit
    private var dateTimeCallbackSet = false
    /**
     * Position of the date row whose end icon was last tapped; acceptDateTimeResult writes into
     * that index, so it stays -1 until such a tap.
     */
    private var dateTimePosition: Int = -1

    /**
     * Initializes the input fields with their data.
     *
     * The order of the keys here is the order of the fields in the list.
     */
    init {
        itemClassList.addAll(
            listOf(
                NewMissionItem(
                    NewMissionConfig.Keys.launchTime,
                    App.res.getString(R.string.input_label_start_time),
                    true
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.measurePeriod,
                    App.res.getString(R.string.input_label_measure_period),
                    InputType.TYPE_CLASS_NUMBER,
                    Int::class.java,
                    App.res.getString(R.string.unit_sec),
                    isChannel = false
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.isRingMode,
                    App.res.getString(R.string.input_label_ring_mode)
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.journalVolume,
                    App.res.getString(R.string.input_label_volume),
                    InputType.TYPE_CLASS_NUMBER,
                    Int::class.java,
                    App.res.getString(R.string.unit_unnamed),
                    isChannel = false
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.comment,
                    App.res.getString(R.string.input_label_comment),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.vendor,
                    App.res.getString(R.string.input_label_vendor),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.post,
                    App.res.getString(R.string.input_label_post),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.phone,
                    App.res.getString(R.string.input_label_phone),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.email,
                    App.res.getString(R.string.input_label_email),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.name,
                    App.res.getString(R.string.input_label_name),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                ),
                NewMissionItem(
                    NewMissionConfig.Keys.shipmentNumber,
                    App.res.getString(R.string.input_label_shipment_num),
                    InputType.TYPE_CLASS_TEXT,
                    String::class.java
                )
            )
        )
    }

    /**
     * Matches the sensor type against the localized type names, so a name in another language or
     * an unlisted one falls to the empty suffix. For example, the temperature name gives "°C" and
     * the humidity name gives "%".
     */
    private fun getChannelSuffixText(sensorType: String) = when (sensorType) {
        App.res.getString(R.string.sensor_type_none) -> ""
        App.res.getString(R.string.sensor_type_temperature) -> "°C"
        App.res.getString(R.string.sensor_type_humidity) -> "%"
        App.res.getString(R.string.sensor_type_pressure) -> App.res.getString(R.string.unit_pa)
        App.res.getString(R.string.sensor_type_kilo_pressure) -> App.res.getString(R.string.unit_kPa)
        App.res.getString(R.string.sensor_type_co2) -> App.res.getString(R.string.unit_ppm)
        App.res.getString(R.string.sensor_type_unknown) -> ""
        else -> ""
    }

    /**
     * Rebuilds the channel part of the list from value and one type name per channel. With value 2
     * and types [temperature, humidity], it appends channel1high, channel1low (both "°C"),
     * channel2high, channel2low (both "%") and then the button. Both a negative count and a types
     * list of a different length throw before anything changes.
     */
    fun setChannelNum(value: Int, types: List<String>) {
        if (value < 0) {
            throw Exception("Negative channelNum")
        }

        if (types.size != value) {
            throw Exception("Bad channel types length")
        }

        if(channelNum != -1) {
            Timber.w("Redefining channelNum, could be bad")
            // two items per channel plus the button
            for(i in 0..channelNum * 2) {
                // The loop runs channelNum * 2 + 1 times, taking off every old pair plus the
                // button. After each removal, size equals the index just vacated, which is what
                // notifyItemRemoved needs.
                itemClassList.removeAt(itemClassList.size - 1)
                this.notifyItemRemoved(itemClassList.size)
            }
        }

        this.channelNum = value
        // Also stored on NewMissionConfig itself, so code reading that shared value sees the count
        // set here.
        NewMissionConfig.channelNum = value

        for (i in 0 until value) {
            itemClassList.add(
                NewMissionItem(
                    "channel${i + 1}high",
                    App.res.getString(R.string.input_label_channel_high, i + 1),
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                            InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_CLASS_NUMBER,
                    Float::class.java,
                    getChannelSuffixText(types[i]),
                    isChannel = true
                )
            )
            // Each insert is announced right after its add, so the list and the adapter never
            // disagree on size.
            this.notifyItemInserted(itemClassList.size - 1)

            itemClassList.add(
                NewMissionItem(
                    "channel${i + 1}low",
                    App.res.getString(R.string.input_label_channel_low, i + 1),
                    InputType.TYPE_NUMBER_FLAG_DECIMAL or
                            InputType.TYPE_NUMBER_FLAG_SIGNED or
                            InputType.TYPE_CLASS_NUMBER,
                    Float::class.java,
                    getChannelSuffixText(types[i]),
                    isChannel = true
                )
            )
            this.notifyItemInserted(itemClassList.size - 1)
        }

        // adding button to the list
        itemClassList.add(NewMissionItem(true))
        // The button goes last; setButtonCallback relies on that position and throws if it is not
        // a button.
        this.notifyItemInserted(itemClassList.size - 1)
    }

    /**
     * Passes through only view types 0 to 3 and throws for anything else.
     */
    override fun getItemViewType(position: Int): Int {
        return when (itemClassList[position].viewType) {
            0 -> 0
            1 -> 1
            2 -> 2
            3 -> 3
            else -> throw Exception("Unknown item type")
        }
    }

    /**
     * Inflates one layout per view type; type 4 builds a SensorViewHolder, and any other number
     * throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> {
                val binding = FragmentTextItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                TextViewHolder(binding)
            }
            1 -> {
                val binding = FragmentSwitchItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                CheckableViewHolder(binding)
            }
            2 -> {
                val binding = FragmentDatetimeItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                DateTimeViewHolder(binding)
            }
            3 -> {
                val binding = FragmentButtonBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                ButtonViewHolder(binding)
            }
            4 -> {
                val binding = ListSensorItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                SensorViewHolder(binding)
            }
            else -> throw Exception("Unknown item type")
        }
    }

    /**
     * Fills a recycled holder from the row at position; the holder's item must be set before any
     * widget is changed, because the widget listeners write back into that item.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentItem = itemClassList[position]

        when (currentItem.viewType) {
            0 -> {
                val textHolder = holder as TextViewHolder

                // Rebinding first, so the TextWatcher fired by setText below updates this row
                // rather than the one the holder showed before.
                textHolder.item = currentItem
                textHolder.input.helperText = currentItem.helperText
                textHolder.input.suffixText = currentItem.suffixText

                // Both Float branches show the stored text; an empty value yields an empty field,
                // which the watcher keeps as "" with no error.
                when(currentItem.storedType) {
                    Float::class.java -> {
                        // an empty value stands for NaN
                        if(currentItem.value == "") {
                            textHolder.input.editText?.setText("")
                        } else
                            textHolder.input.editText?.setText(currentItem.value)
                    }

                    else -> {
                        textHolder.input.editText?.setText(currentItem.value)
                    }
                }

                // The input type is applied after the text, so the text is set under whatever type
                // the recycled view last had.
                textHolder.input.editText?.inputType = currentItem.inputType
                textHolder.input.hint = currentItem.description
                textHolder.input.isErrorEnabled = true
            }
            1 -> {
                val checkableHolder = holder as CheckableViewHolder

                // Set before isChecked so the switch listener, which fires on a real change,
                // writes into this row.
                checkableHolder.item = currentItem
                checkableHolder.input.text = currentItem.description
                // value holds "true" or "false" as text; anything else, including "", shows
                // unchecked.
                checkableHolder.input.isChecked = currentItem.value == "true"
                checkableHolder.endText.text = App.res.getString(
                    if (currentItem.value == "true") R.string.ring_mode_true
                    else R.string.ring_mode_false
                )
            }
            2 -> {
                val dateTimeHolder = holder as DateTimeViewHolder

                dateTimeHolder.item = currentItem
                // Setting the text runs the DateTimeViewHolder watcher, which parses it and may
                // replace dateTimeValue and hasError.
                dateTimeHolder.input.editText?.setText(currentItem.toString())
                dateTimeHolder.input.hint = currentItem.description
                // Reinstalled on every bind; the position is read at click time from the holder,
                // so it follows moves in the list.
                dateTimeHolder.input.setEndIconOnClickListener {
                    if(!dateTimeCallbackSet)
                        throw Exception("dateTimeCallback was not set")

                    dateTimePosition = holder.bindingAdapterPosition
                    dateTimeCallback()
                }
            }
            3 -> {
                val buttonHolder = holder as ButtonViewHolder

                buttonHolder.button.text = currentItem.description
                // onClick is whatever setButtonCallback stored; it is replaced on each bind.
                buttonHolder.button.setOnClickListener(currentItem.onClick)
            }
            else -> throw Exception("Unknown viewType")
        }
    }

    override fun getItemCount() = itemClassList.size

    /**
     * Returns null if any field is flagged. Otherwise the fixed fields come first,
     * then one addSensorInfo call per channel pair in list order.
     */
    fun getValues(): NewMissionConfig? {
        // Built with the adapter's version, the same one the Int rows use for their bounds checks.
        val newMissionConfig = NewMissionConfig(version)
        var hasError = false

        for (item in itemClassList) {
            // skip button and channel items, channels are handled below; a flagged channel
            // still makes the result null
            if (item.isChannel && !item.hasError || item.isButton) {
                // Reached for buttons and for channel rows without an error, since && binds before
                // ||. A flagged channel row falls through and sets hasError.
                continue
            }

            if (item.hasError) {
                // The loop keeps going after a flagged row, so every other row still reaches
                // addValue. That config is dropped when null is returned.
                hasError = true
            } else {
                when (item.storedType) {
                    // The date row keeps an OffsetDateTime, sent as epoch seconds. A null (empty
                    // field) is sent as "", which the date row's helper text shows as a delayed
                    // start.
                    LocalDateTime::class.java -> if (item.dateTimeValue != null) {
                        newMissionConfig.addValue(
                            item.id,
                            item.dateTimeValue!!.toEpochSecond().toString()
                        )
                    } else {
                        newMissionConfig.addValue(item.id, "")
                    }

                    else -> {
                        newMissionConfig.addValue(item.id, item.value)
                    }
                }
            }
        }

        // Returning here means the channel pass below only sees rows whose text parsed as a Float
        // or is empty, so toFloat cannot throw on them.
        if (hasError) {
            return null
        }

        val size = itemClassList.size
        // skip = true this means that the next element is the second value
        // of the temperature channel or etc.
        var skip = false
        // Walks the list once, pairing each channel row with the next one. With rows "25.6" and ""
        // it calls addSensorInfo(25.6, NaN) and then skips the low row.
        for (index in 0 until size) {
            if (!skip) {
                if (itemClassList[index].isChannel) {
                    val upper = when (itemClassList[index].value) {
                        "" -> Float.NaN
                        else -> itemClassList[index].value.toFloat()
                    }
                    // itemClassList[index + 1] must exist
                    val lower = when (itemClassList[index + 1].value) {
                        "" -> Float.NaN
                        else -> itemClassList[index + 1].value.toFloat()
                    }

                    // Called in list order, so the config receives channels 1, 2, … in sequence.
                    newMissionConfig.addSensorInfo(upper, lower)
                    skip = true
                }
            } else {
                skip = false
            }
        }

        return newMissionConfig
    }

    /**
     * Attaches the handler to the trailing button; it needs setChannelNum to have run first.
     */
    fun setButtonCallback(callback: () -> Unit) {
        if (!itemClassList.last().isButton) {
            throw Exception("Button was not created")
        }

        itemClassList.last().onClick = View.OnClickListener { callback() }
        // Rebinding makes onBindViewHolder hand the new listener to the visible button.
        notifyItemChanged(itemClassList.size - 1)
    }

    /**
     * Fills the rows from a saved config, matching rows by id; a null template field clears the
     * row to "". Unmatched rows, such as the button, are left as they are.
     */
    fun applyTemplate(template: NewMissionConfig) {
        val size = itemClassList.size
        var skip = false
        for (i in 0 until size) {
            if (!skip) {
                val currentItem = itemClassList[i]

                if (currentItem.isChannel) {
                    // Each high/low pair takes the next entry from the template in channel order.
                    // Values are kept as they are, so 25.6 stays "25.6", and NaN becomes an empty
                    // field.
                    val (upper, lower) = template.nextChannelInfo
                    if (upper.isNaN()) currentItem.value = ""
                    else currentItem.value = upper.toString()
                    // The adapter does not override the payload bind, so this reruns the full
                    // onBindViewHolder. That setText makes the watcher check the new value again.
                    notifyItemChanged(i, currentItem)

                    if (lower.isNaN()) itemClassList[i + 1].value = ""
                    else itemClassList[i + 1].value = lower.toString()
                    notifyItemChanged(i + 1, itemClassList[i + 1])

                    skip = true
                } else {
                    when (currentItem.id) {
                        NewMissionConfig.Keys.vendor -> {
                            currentItem.value = template.vendor ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.post -> {
                            currentItem.value = template.post ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.phone -> {
                            currentItem.value = template.phone ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.name -> {
                            currentItem.value = template.name ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.shipmentNumber -> {
                            currentItem.value = template.shipmentNumber ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.email -> {
                            currentItem.value = template.email ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.comment -> {
                            currentItem.value = template.comment ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.measurePeriod -> {
                            currentItem.value = template.measurePeriod?.toString() ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.journalVolume -> {
                            currentItem.value = template.journalVolume?.toString() ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.isRingMode -> {
                            // A Boolean turns into "true" or "false", the text the switch bind
                            // compares against; a null turns into "", which shows unchecked.
                            currentItem.value = template.isRingMode?.toString() ?: ""
                            notifyItemChanged(i, currentItem)
                        }
                        NewMissionConfig.Keys.launchTime -> {
                            // The template's launch time only decides null or not: a non-null one
                            // becomes the current moment, not the saved time.
                            if(template.launchTime == null)
                                currentItem.dateTimeValue = null
                            else
                                currentItem.dateTimeValue = OffsetDateTime.now()
                        }
                    }
                }
            } else {
                skip = false
            }
        }
    }

    /**
     * Must run before the date row's end icon is tapped; otherwise the click handler throws.
     */
    fun setDateTimeCallback(callback: () -> Unit) {
        dateTimeCallback = callback
        dateTimeCallbackSet = true
    }

    /**
     * Needs an earlier end-icon tap to have set dateTimePosition. The rebind rewrites the field's
     * text, which runs the date watcher over it again.
     */
    fun acceptDateTimeResult(result: OffsetDateTime) {
        itemClassList[dateTimePosition].dateTimeValue = result
        notifyItemChanged(dateTimePosition)
    }

    /**
     * Returns the first of measurePeriod or journalVolume whose field text differs from the
     * MissionInfo value, as (description, form value, mission value). The comparison is on text,
     * so "60" and "060" count as different. If both match it returns ("none", "", "").
     */
    fun compareMissionInfo(compareTo: MissionInfo): Triple<String, String, String> {
        for(item in itemClassList) {
            when(item.id) {
                NewMissionConfig.Keys.measurePeriod -> {
                    if(item.value != compareTo.measurePeriod.value) {
                        return Triple(
                            item.description,
                            item.value,
                            compareTo.measurePeriod.value!!
                        )
                    }
                }
                NewMissionConfig.Keys.journalVolume -> {
                    if(item.value != compareTo.journalVolume.value) {
                        return Triple(
                            item.description,
                            item.value,
                            compareTo.journalVolume.value!!
                        )
                    }
                }
            }
        }

        return Triple("none", "", "")
    }

    /**
     * Switch row: each toggle stores "true" or "false" in the bound item and updates the text
     * beside it.
     */
    inner class CheckableViewHolder(binding: FragmentSwitchItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        lateinit var item: NewMissionItem
        val input: SwitchMaterial = binding.checkableInput
        val endText: MaterialTextView = binding.switchEndText

        init {
            input.setOnCheckedChangeListener { _, b ->
                item.value = b.toString()
                endText.text = App.res.getString(
                    if (b) R.string.ring_mode_true
                    else R.string.ring_mode_false
                )
            }
        }
    }

    /**
     * Text row: on every edit the watcher checks the text against the bound item's storedType and
     * sets value and hasError, then shows or clears the error.
     */
    inner class TextViewHolder(binding: FragmentTextItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        lateinit var item: NewMissionItem
        val input: TextInputLayout = binding.fieldInput

        init {
            input.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val newText = input.editText?.text.toString()
                    // Reapplied on each edit, so the suffix always matches the bound item.
                    input.suffixText = item.suffixText
                    when(item.storedType) {
                        // Int text is always stored; the bounds check in NewMissionConfig decides
                        // the error for this id and version.
                        Int::class.java -> {
                            item.value = newText
                            item.hasError = !NewMissionConfig
                                .valueIsInBounds(
                                    item.id,
                                    item.value,
                                    version
                                )
                        }
                        // An empty field means NaN and is valid. Text that does not parse, such as
                        // a lone "-" typed on the way to a negative number, is flagged, and value
                        // keeps its last good text.
                        Float::class.java -> {
                            when {
                                newText == "" -> {
                                    item.value = ""
                                    item.hasError = false
                                }

                                newText.toFloatOrNull() == null -> {
                                    item.hasError = true
                                }

                                else -> {
                                    item.value = newText
                                    item.hasError = false
                                }
                            }
                        }
                        String::class.java -> {
                            // The limit is on encoded bytes, not characters: 127 ASCII characters
                            // pass, while 64 two-byte characters make 128 and are flagged. The
                            // text is stored either way.
                            item.hasError = newText.toByteArray().size >= 128
                            item.value = newText
                        }
                        else -> {
                            throw Exception("Unknown stored type")
                        }
                    }

                    input.error =
                        if (item.hasError) App.res.getString(R.string.hint_bad_value) else null
                }
            })
        }
    }

    inner class ButtonViewHolder(binding: FragmentButtonBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val button: MaterialButton = binding.textButton
    }

    /**
     * Holds the serial field; the two alarm fields are only made focusable when the holder is
     * created.
     */
    inner class SensorViewHolder(binding: ListSensorItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val serial: TextInputLayout = binding.serial
        private val lowerAlarm: TextInputLayout = binding.lowerAlarm
        private val upperAlarm: TextInputLayout = binding.upperAlarm

        init {
            lowerAlarm.editText?.isFocusable = true
            upperAlarm.editText?.isFocusable = true
        }
    }

    /**
     * Date row: the watcher parses the text as day.month.year hour:minute and stores a valid,
     * in-bounds result as dateTimeValue.
     */
    inner class DateTimeViewHolder(binding: FragmentDatetimeItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        lateinit var item: NewMissionItem
        val input: TextInputLayout = binding.fieldInput

        init {
            input.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val newText = input.editText?.text.toString()
                    when {
                        // An empty field is valid and clears dateTimeValue, so getValues sends ""
                        // for the launch time.
                        newText == "" -> {
                            item.hasError = false
                            item.dateTimeValue = null
                            input.error = null
                            input.helperText = App.res.getString(R.string.mission_delayed_start)
                        }

                        else -> {
                            input.helperText = null
                            val dtFormat = "dd.MM.yyyy HH:mm"
                            val formatter = DateTimeFormatter.ofPattern(dtFormat)
                            try {
                                val userInputLDT = LocalDateTime.parse(newText, formatter)
                                // The offset is the system zone's offset at the entered date, so
                                // an entry on the other side of a daylight-saving change gets its
                                // own offset.
                                val curZoneOffset = ZoneOffset.systemDefault().rules
                                    .getOffset(userInputLDT)
                                val userInputODT = OffsetDateTime.of(userInputLDT, curZoneOffset)
                                // On a bounds failure dateTimeValue keeps its earlier value, but
                                // the flag makes getValues return null.
                                item.hasError = !NewMissionConfig.launchDateInBounds(userInputODT)
                                if(!item.hasError) item.dateTimeValue = userInputODT
                            } catch (e: DateTimeParseException) {
                                item.hasError = true
                            } finally {
                                // Runs on both outcomes, so a parse failure and an out-of-bounds
                                // date show the same message.
                                input.error = if (item.hasError) App.res.getString(R.string.hint_bad_value) else null
                            }
                        }
                    }
                }
            })
        }
    }
}
