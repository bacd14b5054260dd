/*
 * Backs a RecyclerView form for editing a device's configuration: read and write passwords each
 * with a repeat field, a user label, three advertisement timings in seconds, and an apply button.
 * The two update overloads copy values fetched from the device into fixed positions of
 * itemClassList and refresh those rows. onBindViewHolder links each text row to the row above when
 * it is a repeat field, and to the row below when that row repeats it. Every edit revalidates its
 * item, and any change in an error flag rebinds row 8 so the apply button's enabled state is
 * recomputed. Apply writes a NewDeviceConfig into the view model and calls setDeviceConfig.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.DataChar.Keys
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.DeviceModule.DeviceConfig
import com.evberel.auditor.DeviceModule.DeviceInfo
import com.evberel.auditor.DeviceModule.NewDeviceConfig
import com.evberel.auditor.DeviceModule.NewMissionItem
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentButtonBinding
import com.evberel.auditor.databinding.FragmentDatetimeItemBinding
import com.evberel.auditor.databinding.FragmentSwitchItemBinding
import com.evberel.auditor.databinding.FragmentTextItemBinding
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView

/**
 * Rows are addressed by hard-coded positions in update, applyClickHandler and updateItem(8), so
 * reordering itemClassList means changing all of those together.
 */
class DeviceConfigAdapter(
    private val viewModel: DataViewModel,
    private val recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Order: 0 read password, 1 its repeat, 2 write password, 3 its repeat, 4 user label, 5 to 7
     * timings, 8 apply button. An empty id marks a repeat field, which binding pairs with the row
     * just above it.
     */
    private val itemClassList = ArrayList<NewMissionItem>().apply {
        addAll(listOf<NewMissionItem>(
        // TextField
            NewMissionItem("readPassword", App.res.getString(R.string.label_readPassword), InputType.TYPE_CLASS_TEXT, String::class.java),
            NewMissionItem("", App.res.getString(R.string.label_readPassword_repeat), InputType.TYPE_CLASS_TEXT, String::class.java),
            NewMissionItem("writePassword", App.res.getString(R.string.label_writePassword), InputType.TYPE_CLASS_TEXT, String::class.java),
            NewMissionItem( "", App.res.getString(R.string.label_writePassword_repeat), InputType.TYPE_CLASS_TEXT, String::class.java),
            NewMissionItem("userLabel", App.res.getString(R.string.label_userLabel), InputType.TYPE_CLASS_TEXT, String::class.java),
        // Time TextField
            NewMissionItem("autoAdvPeriod", App.res.getString(R.string.label_autoAdvertisementPeriod), InputType.TYPE_CLASS_NUMBER, Int::class.java, App.res.getString(R.string.value_unit_sec)),
            NewMissionItem("autoAdvDuration", App.res.getString(R.string.label_autoAdvertisementDuration), InputType.TYPE_CLASS_NUMBER, Int::class.java, App.res.getString(R.string.value_unit_sec)),
            NewMissionItem("disconnectAdvDuration", App.res.getString(R.string.label_disconnectAdvertisementDuration), InputType.TYPE_CLASS_NUMBER, Int::class.java, App.res.getString(R.string.value_unit_sec)),
            NewMissionItem(true, App.res.getString(R.string.button_apply))
        ))
        // The last entry is the apply button; its listener reaches the view through item.onClick
        // in onBindViewHolder.
        last().onClick = View.OnClickListener { applyClickHandler() }
    }
    /**
     * Only the UserLabel key is read from DeviceInfo and other keys are ignored. A null value
     * becomes an empty string.
     */
    fun update(deviceInfo: DeviceInfo) {
        for(dc: DataChar in deviceInfo.charList) {
            when(dc.key) {
                Keys.UserLabel -> {
                    itemClassList[4].value = dc.value ?: ""
                    updateItem(4)
                }
                else -> {}
            }
        }
    }
    /**
     * Each recognised key fills its row, and a key absent from charList leaves that row's previous
     * value in place.
     */
    fun update(data: DeviceConfig) {
        for(dc: DataChar in data.charList) {
            if(dc.key == Keys.ReadPassword) {
                itemClassList[0].value = dc.value ?: ""
                updateItem(0)
            }
            if(dc.key == Keys.WritePassword) {
                itemClassList[2].value = dc.value ?: ""
                updateItem(2)
            }
            if(dc.key == Keys.AutoAdvPeriod) {
                itemClassList[5].value = dc.value ?: ""
                updateItem(5)
            }
            if(dc.key == Keys.AutoAdvDuration) {
                itemClassList[6].value = dc.value ?: ""
                updateItem(6)
            }
            if(dc.key == Keys.DisconnectAdvDuration) {
                itemClassList[7].value = dc.value ?: ""
                updateItem(7)
            }
        }
        // Each repeat field is set equal to its password, so the repeat's match check passes on a
        // freshly loaded form.
        itemClassList[1].value = itemClassList[0].value
        updateItem(1)
        itemClassList[3].value = itemClassList[2].value
        updateItem(3)
        // Hold the fetched read and write passwords, each null when empty.
        hiddenPassword = itemClassList[0].value.takeIf { it.isNotEmpty() }
        hiddenWritePassword = itemClassList[2].value.takeIf { it.isNotEmpty() }
    }

    /**
     * The watcher reads item, match and copycatIndex, so onBindViewHolder must assign them before
     * setText, which fires the watcher. Accessing item before that would throw, because it is
     * lateinit.
     */
    inner class TextViewHolder(binding: FragmentTextItemBinding) : RecyclerView.ViewHolder(binding.root)
    {
        val input: TextInputLayout = binding.fieldInput
        lateinit var item: NewMissionItem
        var match: NewMissionItem? = null
        var copycatIndex: Int? = null
        // Init
        init {
            input.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                override fun afterTextChanged(s: Editable?) {
                    val inputString = input.editText?.text.toString()
                    var errorMessage: String = ""
                    // Check by type
                    when(item.storedType) {
                        // Empty input is an error. Input that parses as an unsigned integer is
                        // stored and checked with valueIsInBounds. Other input, for example "-5",
                        // is an error that leaves item.value unchanged.
                        Int::class.java -> {
                            val preErr = item.hasError
                            if(inputString == "") {
                                item.value = ""
                                item.hasError = true
                                errorMessage = App.res.getString(R.string.error_isEmpty)
                            }
                            else if(inputString.toUIntOrNull() != null) {
                                item.value = inputString
                                item.hasError = !NewDeviceConfig.valueIsInBounds(item.id, item.value)
                                errorMessage = App.res.getString(R.string.error_exceeding_valueArg, NewDeviceConfig.maxIntegerLimit)
                            } else {
                                item.hasError = true
                                errorMessage = App.res.getString(R.string.error_integer)
                            }
                            // Only when the error flag flips is the apply button row rebound,
                            // because its binding rescans every item.
                            if(preErr != item.hasError)
                                updateItem(8)
                        }
                        // Empty input is allowed here without an error. No entry in itemClassList
                        // uses Float.
                        Float::class.java -> {
                            if(inputString == "") {
                                item.value = ""
                                item.hasError = false
                            }
                            else if(inputString.toFloatOrNull() != null) {
                                item.value = inputString
                                item.hasError = !NewDeviceConfig.valueIsInBounds(item.id, item.value)
                                errorMessage = App.res.getString(R.string.error_error)
                            } else {
                                item.hasError = true
                                errorMessage = App.res.getString(R.string.error_error)
                            }
                        }
                        String::class.java -> {
                            val preErr = item.hasError
                            // The limit is counted in UTF-8 bytes, and reaching it is an error: 9
                            // bytes for userLabel, 128 otherwise. Eight ASCII letters (8 bytes)
                            // pass for the label, but five Cyrillic letters (10 bytes) fail.
                            if(inputString.toByteArray(Charsets.UTF_8).size >=
                                if(item.id == "userLabel") 9 else 128) {
                                item.hasError = true
                                errorMessage = App.res.getString(R.string.error_tooLong)
                            } else if(match != null) {
                                match?.let {
                                    if(inputString != it.value) {
                                        item.hasError = true
                                        errorMessage = App.res.getString(R.string.error_mismatch)
                                    } else item.hasError = false
                                }
                            } else item.hasError = false
                            // The text is stored even when it has an error, so a repeat row
                            // compares against what the user actually typed.
                            item.value = inputString
                            if(preErr != item.hasError)
                                updateItem(8)
                        }
                        else -> throw Exception("Unknown stored type")
                    }
                    input.error = if(item.hasError) errorMessage else null
                    // After a password changes, the repeat row below is rebound. Its setText
                    // reruns its own watcher, which rechecks the match against the new password.
                    if(copycatIndex != null) {
                        updateItem(copycatIndex!!)
                    }
                }
            })
        }
    }
    inner class DateTimeViewHolder(binding: FragmentDatetimeItemBinding) : RecyclerView.ViewHolder(binding.root)
    {
        val input: TextInputLayout = binding.fieldInput
    }
    /**
     * Toggling stores "true" or "false" in the item, sets the end label, and rebinds the two rows
     * starting at textIndex.
     */
    inner class CheckableViewHolder(binding: FragmentSwitchItemBinding) : RecyclerView.ViewHolder(binding.root)
    {
        val input: SwitchMaterial = binding.checkableInput
        val endText: MaterialTextView = binding.switchEndText
        lateinit var item: NewMissionItem
        var textIndex: Int = 0
        // Init
        init {
            input.setOnCheckedChangeListener { _, isChecked ->
                // Update value
                item.value = isChecked.toString()
                endText.text = if(isChecked) "Задан" else "Не задан"
                updateItem(textIndex)
                updateItem(textIndex + 1)
            }
        }
    }
    inner class ButtonViewHolder(binding: FragmentButtonBinding) : RecyclerView.ViewHolder(binding.root)
    {
        val button: MaterialButton = binding.textButton
    }
    /**
     * The item's viewType is the adapter view type; an unknown value throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when(itemClassList[position].viewType) {
            NewMissionItem.textLayout -> NewMissionItem.textLayout
            NewMissionItem.checkableLayout -> NewMissionItem.checkableLayout
            NewMissionItem.dateTimeLayout -> NewMissionItem.dateTimeLayout
            NewMissionItem.button -> NewMissionItem.button
            else -> throw Exception("Unknown item type")
        }
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when(viewType) {
            NewMissionItem.textLayout -> TextViewHolder(FragmentTextItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            NewMissionItem.checkableLayout -> CheckableViewHolder(FragmentSwitchItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            NewMissionItem.dateTimeLayout -> DateTimeViewHolder(FragmentDatetimeItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            NewMissionItem.button -> ButtonViewHolder(FragmentButtonBinding.inflate(LayoutInflater.from(parent.context), parent, false))
            else -> { throw Exception("Unknown item type") }
        }
    }
    /**
     * Every text bind calls setText, so each row is revalidated whenever it is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemClassList[position]
        when(item.viewType) {
            NewMissionItem.textLayout -> { // TextView
                holder as TextViewHolder
                holder.item = item
                // Only rows with an empty id get a match. The first row's id is not empty, so
                // position - 1 is never read for it.
                holder.match = if(item.id == "") itemClassList[position - 1] else null
                // Copycat for self match
                val copyIndex = position + 1
                holder.copycatIndex = if(
                    itemClassList[copyIndex].id == ""
                    && !itemClassList[copyIndex].isButton
                ) copyIndex else null
                // Set input fields
                holder.input.helperText = item.helperText
                holder.input.suffixText = item.suffixText
                holder.input.editText?.setText(item.value)
                holder.input.editText?.inputType = item.inputType
                // Display title
                holder.input.hint = item.description
                holder.input.isErrorEnabled = true
            }
            NewMissionItem.checkableLayout -> { // Checkable
                holder as CheckableViewHolder
                holder.item = item
                holder.textIndex = position + 1
                holder.input.text = item.description
                holder.endText.text = if(item.value == "true") "Задан" else "Не задан"
            }
            // The button is enabled only when no item, apart from channels and buttons, has an
            // error. Every error flip in a text row rebinds this row for that reason.
            NewMissionItem.button -> { // Button
                holder as ButtonViewHolder
                // Check for errors
                var error = false
                for(clip in itemClassList)
                    if(!clip.isChannel &&
                        !clip.isButton &&
                        clip.hasError
                    ) error = true
                // Set up
                holder.button.text = item.description
                holder.button.setOnClickListener(item.onClick)
                holder.button.isEnabled = !error
            }
            else -> throw Exception("Unknown viewType")
        }
    }
    override fun getItemCount(): Int = itemClassList.size

    /**
     * With no errors, the config receives readPassword, writePassword, userLabel and the three
     * timings, keyed by id. Repeat rows are never added.
     */
    @Throws(Exception::class)
    fun getValues(menuName: String, selected: Boolean): NewDeviceConfig? {
        val config = NewDeviceConfig(
            menuName = menuName,
            selected = selected
        )
        var stop = false
        // Entries with an empty id are the repeat fields and are never added to the config.
        // Errored entries, repeat fields included, are skipped, and any error makes the result null.
        for(item in itemClassList) {
            if(!item.isChannel &&
                !item.isButton &&
                (item.id.isNotEmpty() || item.hasError)
            ) {
                if(item.hasError) {
                    stop = true
                    continue
                }
                config.addValue(item.id, item.value)
            }
        }
        if (stop) return null
        return config
    }
    /**
     * RecyclerView rejects notifyItemChanged while it is computing layout, and the text watcher
     * can fire during binding. The change is therefore posted to run later in that case, or while
     * scrolling.
     */
    fun updateItem(position: Int) {
        if(!recyclerView.isComputingLayout &&
            recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE)
             notifyItemChanged(position)
        else {
            recyclerView.post {
                notifyItemChanged(position)
            }
        }
    }

    /**
     * The button is enabled only when no item has an error, so the timing fields normally hold
     * unsigned digit strings here. Example: if the fetched read password was "abc", an unchanged
     * "abc" is sent as null and "abd" is sent as "abd". If nothing was fetched, the field's value
     * is sent as it stands, even when empty.
     */
    private fun applyClickHandler() {
        // A password field still equal to its fetched password is sent as null, so an unchanged
        // password is not written back. Empty time fields become null rather than being parsed.
        viewModel.newDeviceConfig = NewDeviceConfig(
            readPassword = itemClassList[0].value.takeIf {
                hiddenPassword == null || it != hiddenPassword },
            writePassword = itemClassList[2].value.takeIf {
                hiddenWritePassword == null || it != hiddenWritePassword  },
            userLabel = itemClassList[4].value,
            disconnectAdvDuration = itemClassList[7].value.takeIf {
                it.isNotEmpty() }?.toUInt(),
            autoAdvDuration = itemClassList[6].value.takeIf { it.isNotEmpty() }?.toUInt(),
            autoAdvPeriod = itemClassList[5].value.takeIf { it.isNotEmpty() }?.toUInt()
        )
        viewModel.setDeviceConfig()
    }

    /**
     * These are set by update(DeviceConfig) and compared in applyClickHandler.
     */
    private var hiddenPassword: String? = null
    private var hiddenWritePassword: String? = null
    /**
     * Only the three timing rows are changed, and a null template value clears its field. The
     * payload argument is not read by the two-argument onBindViewHolder, so each row is fully
     * rebound and revalidated. Unlike updateItem, these notifications are not deferred while
     * layout is being computed.
     */
    fun applyTemplate(template: NewDeviceConfig) {
        for(i in itemClassList.indices) {
            val item = itemClassList[i]
            when(item.id) {
                "autoAdvPeriod" -> {
                    item.value = template.autoAdvPeriod?.toUInt()?.toString() ?: ""
                    notifyItemChanged(i, item)
                }
                "autoAdvDuration" -> {
                    item.value = template.autoAdvDuration?.toUInt()?.toString() ?: ""
                    notifyItemChanged(i, item)
                }
                "disconnectAdvDuration" -> {
                    item.value = template.disconnectAdvDuration?.toUInt()?.toString() ?: ""
                    notifyItemChanged(i, item)
                }
            }
        }
    }
}
