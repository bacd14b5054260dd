/*
 * Drives a RecyclerView of settings rows, in which each editable field is followed by a Set
 * button. The rows live in one fixed list. Each view holder keeps a reference to its row and
 * writes typed text or switch state straight into it, marking bad input with hasError. Binding a
 * button reads the rows just above it, so the holders call notifyItemChanged on button rows
 * whenever an error or switch state flips. A click passes the field's value to one of the public
 * callbacks, and getValues gathers all data rows into a NewDeviceConfig.
 */
package com.evberel.auditor.ui.main.data

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.App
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
 * Rows are addressed by hard-coded index in init and in the holders, so inserting or reordering an
 * entry in itemClassList means updating every index below.
 */
class DeviceConfigAdapter(
    val version: UShort
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each Set button sits directly after its field, and a field that a switch governs sits
     * directly after that switch. Binding relies on these offsets, reading position - 1 and
     * position - 2.
     */
    private val itemClassList = mutableListOf<NewMissionItem>(
        NewMissionItem("readPassword", App.getRes().getString(R.string.read_password_set)),
        NewMissionItem(
            "readPassword",
            App.getRes().getString(R.string.readPassword),
            inputType = InputType.TYPE_CLASS_TEXT,
            storedType = String::class.java
        ),
        NewMissionItem(isButton = true),
        NewMissionItem("writePassword", App.getRes().getString(R.string.write_password_set)),
        NewMissionItem(
            "writePassword",
            App.getRes().getString(R.string.writePassword),
            inputType = InputType.TYPE_CLASS_TEXT,
            storedType = String::class.java
        ),
        NewMissionItem(isButton = true),
        NewMissionItem(
            "userLabel",
            App.getRes().getString(R.string.label_text),
            inputType = InputType.TYPE_CLASS_TEXT,
            storedType = String::class.java
        ),
        NewMissionItem(isButton = true, description = App.getRes().getString(R.string.set)),
        NewMissionItem(
            "disconnectAdvDuration",
            App.getRes().getString(R.string.input_label_disconnect_advertisement_duration),
            inputType = InputType.TYPE_CLASS_NUMBER,
            storedType = Int::class.java,
            suffixText = App.getRes().getString(R.string.unit_sec)
        ),
        NewMissionItem(isButton = true, description = App.getRes().getString(R.string.set)),
        NewMissionItem(
            "autoAdvPeriod",
            App.getRes().getString(R.string.input_label_auto_advertisement_period),
            inputType = InputType.TYPE_CLASS_NUMBER,
            storedType = Int::class.java,
            suffixText = App.getRes().getString(R.string.unit_sec)
        ),
        NewMissionItem(isButton = true, description = App.getRes().getString(R.string.set)),
        NewMissionItem(
            "autoAdvDuration",
            App.getRes().getString(R.string.input_label_auto_advertisement_duration),
            inputType = InputType.TYPE_CLASS_NUMBER,
            storedType = Int::class.java,
            suffixText = App.getRes().getString(R.string.unit_sec)
        ),
        NewMissionItem(isButton = true, description = App.getRes().getString(R.string.set)),
    )

    /**
     * Each button's onClick must be set here before any bind, because onBindViewHolder hands it to
     * the view. Each handler reads the row just before its button at click time, not at setup.
     */
    init {
        itemClassList[2].setOnClick {
            setReadPassword(itemClassList[1].value)
        }
        itemClassList[5].setOnClick {
            setWritePassword(itemClassList[4].value)
        }
        itemClassList[7].setOnClick {
            setUserLabel(itemClassList[6].value)
        }
        // Numeric values are kept as strings. toUInt() on click relies on the Set button being
        // disabled while the field above has an error, which onBindViewHolder enforces.
        itemClassList[8].value = "30"
        itemClassList[9].setOnClick {
            setDisconnectAdvDuration(itemClassList[8].value.toUInt())
        }
        itemClassList[10].value = "0"
        itemClassList[11].setOnClick {
            setAutoAdvPeriod(itemClassList[10].value.toUInt())
        }
        itemClassList[12].value = "0"
        itemClassList[13].setOnClick {
            setAutoAdvDuration(itemClassList[12].value.toUInt())
        }
    }

    /**
     * Returns null if any data row has an error. Otherwise the config holds every data row's id
     * and string value in list order. Rows that share an id, such as the two readPassword rows,
     * are both passed to addValue, index 0 before index 1.
     */
    fun getValues(menuName: String, selected: Boolean): NewDeviceConfig? {
        val config = NewDeviceConfig(menuName = menuName, selected = selected)
        var hasMistake = false
        for (e in itemClassList) {
            if (e.isChannel || e.isButton) // not data item
                continue
            if (e.hasError) {
                hasMistake = true
                continue
            }
            config.addValue(e.id, e.value)
        }
        if (hasMistake)
            return null
        return config
    }

    /**
     * The owner must assign these before the matching Set button can be clicked. Each private
     * setter below dereferences with !!, so a missing callback throws NullPointerException on
     * click.
     */
    var setReadPasswordCallback: ((String) -> Unit)? = null
    var setWritePasswordCallback: ((String) -> Unit)? = null
    var setUserLabelCallback: ((String) -> Unit)? = null
    var setDisconnectAdvDurationCallback: ((UInt) -> Unit)? = null
    var setAutoAdvPeriodCallback: ((UInt) -> Unit)? = null
    var setAutoAdvDurationCallback: ((UInt) -> Unit)? = null

    private fun setReadPassword(newPassword: String) {
        setReadPasswordCallback!!.invoke(newPassword)
    }

    private fun setWritePassword(newPassword: String) {
        setWritePasswordCallback!!.invoke(newPassword)
    }

    private fun setUserLabel(label: String) {
        setUserLabelCallback!!.invoke(label)
    }

    private fun setDisconnectAdvDuration(duration: UInt) {
        setDisconnectAdvDurationCallback!!.invoke(duration)
    }

    private fun setAutoAdvPeriod(period: UInt) {
        setAutoAdvPeriodCallback!!.invoke(period)
    }

    private fun setAutoAdvDuration(duration: UInt) {
        setAutoAdvDurationCallback!!.invoke(duration)
    }

    /**
     * Copies only the three numeric settings from the template, leaving other rows as typed. A
     * null template value becomes an empty string, which the Int branch of the watcher marks as an
     * error on rebind. For example, a template without autoAdvPeriod leaves row 10 empty and its
     * Set button at 11 disabled.
     */
    fun applyTemplate(template: NewDeviceConfig) {
        val count: Int = itemClassList.size
        for (i in 0 until count) {
            val e: NewMissionItem = itemClassList[i]
            when (e.id) {
                "disconnectAdvDuration" -> {
                    e.value = template.disconnectAdvDuration?.toString() ?: ""
                    // This adapter's bind ignores the payload, so the row is fully rebound, which
                    // refills the field and reruns its watcher.
                    notifyItemChanged(i, e)
                }

                "autoAdvPeriod" -> {
                    e.value = template.autoAdvPeriod?.toString() ?: ""
                    notifyItemChanged(i, e)
                }

                "autoAdvDuration" -> {
                    e.value = template.autoAdvDuration?.toString() ?: ""
                    notifyItemChanged(i, e)
                }
            }
        }
    }

    /**
     * Accepts 0 to 3, but onBindViewHolder handles only 0, 1 and 3, so a date/time row would be
     * created and then rejected at bind.
     */
    override fun getItemViewType(position: Int): Int {
        // view types: 0 text, 1 switch, 2 date/time, 3 button
        when (val type = itemClassList[position].viewType) {
            0, 1, 2, 3 -> return type
            else -> throw Exception("Unknown item type")
        }
    }

    override fun getItemCount(): Int {
        return itemClassList.size
    }

    /**
     * The codes here must match those returned by getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        when (viewType) {
            0 -> return TextViewHolder(FragmentTextItemBinding.inflate(inflater, parent, false))
            1 -> return CheckableViewHolder(FragmentSwitchItemBinding.inflate(inflater, parent, false))
            2 -> return DateTimeViewHolder(FragmentDatetimeItemBinding.inflate(inflater, parent, false))
            3 -> return ButtonViewHolder(FragmentButtonBinding.inflate(inflater, parent, false))
            else -> throw Exception("Unknown item type")
        }
    }

    inner class TextViewHolder(binding: FragmentTextItemBinding) : RecyclerView.ViewHolder(binding.root) {
        lateinit var item: NewMissionItem
        /**
         * This is the switch row directly above, if there is one. When present, the field is
         * enabled only while that switch's value is "true".
         */
        var check: NewMissionItem? = null

        val input: TextInputLayout

        init {
            input = binding.fieldInput
            input.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Runs on typing and also when bind calls setText, so validation and enabled state
                // are recomputed on every rebind.
                override fun afterTextChanged(s: Editable?) {
                    val inputStr: String = input.editText?.text.toString()
                    when (item.storedType) {
                        Int::class.java -> {
                            val lastError = item.hasError
                            // Only unsigned integers pass. For example, "45" is stored and then
                            // checked by valueIsInBounds. "-5", "4.5" or "" set hasError but leave
                            // item.value at its last accepted string.
                            if (inputStr.toUIntOrNull() != null) {
                                item.value = inputStr
                                item.hasError = !NewDeviceConfig.valueIsInBounds(item.id, item.value)
                            } else {
                                item.hasError = true
                            }
                            // Rebinds the three numeric Set buttons so their enabled state follows
                            // hasError, after the layout pass, since a bind also runs this.
                            if (lastError != item.hasError) input.post {
                                notifyItemChanged(9)
                                notifyItemChanged(11)
                                notifyItemChanged(13)
                            }
                        }
                        // Unlike the Int branch, an empty float field counts as valid and clears
                        // the stored value.
                        Float::class.java -> {
                            if (inputStr == "") {
                                item.value = ""
                                item.hasError = false
                            } else {
                                if (inputStr.toFloatOrNull() != null) {
                                    item.value = inputStr
                                    item.hasError = !NewDeviceConfig.valueIsInBounds(item.id, item.value)
                                } else {
                                    item.hasError = true
                                }
                            }
                        }
                        // The limit is in UTF-8 bytes, not characters: userLabel is in error at 8
                        // bytes or more, and other strings at 128. For example, four Cyrillic
                        // letters take 8 bytes and fail as a label, while seven ASCII letters
                        // pass.
                        String::class.java -> {
                            val lastError = item.hasError
                            item.hasError =
                                    inputStr.toByteArray(Charsets.UTF_8).size >= if (item.id == "userLabel") 8 else 128
                            item.value = inputStr

                            // Re-evaluated on every change and every rebind; this is how a switch
                            // toggle reaches the field.
                            input.isEnabled = (check == null) || (check!!.value == true.toString())
                            // Refreshes the three string Set buttons so their enabled state
                            // follows hasError. This is skipped when the text is empty.
                            if (inputStr != "" && lastError != item.hasError) {
                                notifyItemChanged(2)
                                notifyItemChanged(5)
                                notifyItemChanged(7)
                            }
                        }
                        else -> {
                            throw Exception("Unknown stored type")
                        }
                    }
                    // Shows or clears the hint after each branch that returns normally, so the
                    // visible message matches hasError.
                    input.error = if (item.hasError) App.getRes().getString(R.string.hint_bad_value)
                            else null
                }
            })
        }
    }

    /**
     * Holds a switch row that governs the field and the button below it.
     */
    inner class CheckableViewHolder(binding: FragmentSwitchItemBinding) : RecyclerView.ViewHolder(binding.root) {
        lateinit var item: NewMissionItem

        val input: SwitchMaterial
        val endText: MaterialTextView
        /**
         * Position of the governed field, set by bind to position + 1. Its button is expected at
         * textIndex + 1.
         */
        var textIndex: Int = 0

        init {
            input = binding.checkableInput
            endText = binding.switchEndText

            input.setOnCheckedChangeListener { _, isChecked ->
                item.value = isChecked.toString()
                endText.text = if (isChecked) "Задан" else "Не задан"
                // Rebinding the field reruns its watcher, which updates isEnabled. Rebinding the
                // button rechecks the switch state. Posted, since a bind also checks the switch.
                input.post {
                    notifyItemChanged(textIndex)
                    notifyItemChanged(textIndex + 1)
                }
            }
        }
    }

    /**
     * Created for view type 2, but onBindViewHolder has no case for it.
     */
    inner class DateTimeViewHolder(binding: FragmentDatetimeItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val input: TextInputLayout
        init {
            input = binding.fieldInput
        }
    }

    inner class ButtonViewHolder(binding: FragmentButtonBinding) : RecyclerView.ViewHolder(binding.root) {
        val button: MaterialButton = binding.textButton
    }

    /**
     * Each branch casts the holder, relying on onCreateViewHolder having built it for the same
     * view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val element = itemClassList[position]
        when (element.viewType) {
            0 -> {
                val h = holder as TextViewHolder
                // item must be assigned before the setText below, because setText fires the
                // watcher, which reads item and check.
                h.item = element
                // A text row must never be at position 0, otherwise this reads index -1 and
                // throws.
                val prev: NewMissionItem = itemClassList[position - 1]
                h.check = if (prev.viewType == 1) prev else null
                h.input.helperText = element.helperText
                h.input.suffixText = element.suffixText
                h.input.editText?.setText(element.value)
                h.input.editText?.inputType = element.inputType
                h.input.hint = element.description
                h.input.isErrorEnabled = true
            }
            1 -> {
                val h = holder as CheckableViewHolder
                h.item = element
                h.textIndex = position + 1
                h.input.text = element.description
                val isChecked = element.value == true.toString()
                h.input.isChecked = isChecked
                h.endText.text = if (isChecked) "Задан" else "Не задан"
            }
            3 -> {
                val h = holder as ButtonViewHolder
                h.button.text = element.description
                // Set again on every bind so that a recycled holder calls the handler of the row
                // it now shows.
                h.button.setOnClickListener(element.onClick)
                // A button is enabled only if the field directly above has no error. When the row
                // two above is a switch, that switch must also be on. For example, if row 0 is a
                // switch set to "false", the button at 2 stays disabled even when the password at
                // 1 is valid.
                h.button.isEnabled = !itemClassList[position - 1].hasError

                if (itemClassList[position - 2].viewType == 1) {
                    h.button.isEnabled = h.button.isEnabled and (itemClassList[position - 2].value == true.toString())
                }
            }
            else -> {
                throw Exception("Unknown viewType")
            }
        }
    }
}
