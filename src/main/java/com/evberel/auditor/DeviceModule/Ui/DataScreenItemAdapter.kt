/*
 * Shows device fields and sensor channels in a RecyclerView, with one text row per fixed field and
 * one three-field row per sensor. DataChar lists, given at construction or through updateCharList,
 * are sorted by key into slots of the StoredData object. Each stored value is followed by a change
 * or insert notice at the row's current position. Rows come from StoredData.list, which is rebuilt
 * on each access: ten fixed rows, then the sensors, then seven more fixed rows, and getItemCount,
 * getItemViewType and onBindViewHolder all use these same positions. Because StoredData is a
 * Kotlin object, its contents are shared by every adapter instance and outlive any one of them.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.App
import com.evberel.auditor.DeviceModule.Chars.ChannelChar
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentTextItemBinding
import com.evberel.auditor.databinding.ListSensorItemBinding
import com.google.android.material.textfield.TextInputLayout
import timber.log.Timber

/**
 * values is read once in init and not kept; later data has to come through updateCharList.
 */
class DataScreenItemAdapter(
    values: List<DataChar>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Runs while the adapter is built, so StoredData already holds the initial values before the
     * RecyclerView first asks for the item count.
     */
    init {
        notifyItemInserted(13);
        fillChars(values)
    }

    /**
     * Each branch stores the entry in its slot before looking up its position, so indexOf finds
     * the new value at its current row, for example power at 9 and comment at 10 plus the sensor
     * count. Entries are handled in the given order, so a later entry with the same key replaces
     * an earlier one. Keys without a branch, such as the sensor sub-keys that getDescription
     * labels, are only logged and change nothing.
     */
    private fun fillChars(values: List<DataChar>) {
        values.forEach {
            when (it.key) {
                DataChar.Keys.MissionState -> {
                    StoredData.missionState = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.missionState
                        )
                    )
                }
                DataChar.Keys.DeviceTime -> {
                    StoredData.deviceTime = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.deviceTime
                        )
                    )
                }
                DataChar.Keys.MeasurePeriod -> {
                    StoredData.measurePeriod = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.measurePeriod
                        )
                    )
                }
                DataChar.Keys.LaunchTime -> {
                    StoredData.launchTime = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.launchTime
                        )
                    )
                }
                DataChar.Keys.MeasureCount -> {
                    StoredData.measureCount = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.measureCount
                        )
                    )
                }
                DataChar.Keys.RingMode -> {
                    StoredData.ringMode = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.ringMode
                        )
                    )
                }
                DataChar.Keys.Comment -> {
                    StoredData.comment = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.comment
                        )
                    )
                }
                DataChar.Keys.Vendor -> {
                    StoredData.vendor = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.vendor
                        )
                    )
                }
                DataChar.Keys.Post -> {
                    StoredData.post = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.post
                        )
                    )
                }
                DataChar.Keys.Phone -> {
                    StoredData.phone = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.phone
                        )
                    )
                }
                DataChar.Keys.Email -> {
                    StoredData.email = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.email
                        )
                    )
                }
                DataChar.Keys.Name1 -> {
                    StoredData.name = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.name
                        )
                    )
                }
                DataChar.Keys.ShipmentNumber -> {
                    StoredData.shipmentNumber = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.shipmentNumber
                        )
                    )
                }
                DataChar.Keys.DeviceSerial -> {
                    StoredData.deviceSerial = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.deviceSerial
                        )
                    )
                }
                DataChar.Keys.UserLabel -> {
                    StoredData.userLabel = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.userLabel
                        )
                    )
                }
                DataChar.Keys.DeviceName -> {
                    StoredData.deviceName = it; notifyItemChanged(
                        StoredData.list.indexOf(
                            StoredData.deviceName
                        )
                    )
                }
                DataChar.Keys.Power -> {
                    StoredData.power = it; notifyItemChanged(StoredData.list.indexOf(StoredData.power))
                }
                // The cast is unchecked, so a Sensor-keyed entry that is not a ChannelChar throws
                // ClassCastException here.
                DataChar.Keys.Sensor -> {
                    processNewSensorInfo(it as ChannelChar)
                }
                else -> Timber.e("Unknown tag ${it.key}")
            }
        }
    }

    /**
     * cc.info.index decides between replacing and appending. With two sensors stored, index 1
     * replaces sensors[1] and notifies row 11. Index 2 or higher appends at the end, so the new
     * row lands at 10 plus the old size, and notifyItemInserted reports that position.
     */
    private fun processNewSensorInfo(cc: ChannelChar) {

        if (StoredData.sensors.size <= cc.info.index) {
            StoredData.sensors.add(cc); notifyItemInserted(StoredData.list.indexOf(cc))
        } else {
            StoredData.sensors[cc.info.index] = cc;notifyItemChanged(
                StoredData.list.indexOf(
                    cc
                )
            )
        }

    }

    /**
     * Empties the shared sensor list, so getItemCount falls back to 17, and the next Sensor entry
     * of any index is appended as the first sensor row, at position 10. No adapter notice is sent
     * from here.
     */
    fun clearSensorInfo() {
        StoredData.sensors.clear();
    }

    // 0 = sensor row, 1 = plain text row
    override fun getItemViewType(position: Int): Int {
        // Null slots also get type 1, since null is not a ChannelChar, and onBindViewHolder later
        // hides them.
        return if (StoredData.list[position] is ChannelChar) 0 else 1
    }

    /**
     * Views are inflated with attachToParent false because RecyclerView adds the holder's view
     * itself; any type other than the two that getItemViewType returns throws.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            0 ->
                SensorViewHolder(
                    ListSensorItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            1 ->
                ViewHolder(
                    FragmentTextItemBinding.inflate(
                        LayoutInflater.from(parent.context),
                        parent,
                        false
                    )
                )
            else -> throw Exception("Unknown item type")
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The item comes from a newly built StoredData.list, and the holder casts below depend on
        // getItemViewType having seen the same entry at this position.
        val item = (StoredData.list[position])


        if (item is ChannelChar) {
            with(holder as SensorViewHolder) {
                // Sensor numbers in the hints are one-based: info.index 0 is passed to the format
                // string as 1. The serial field is hidden when its value is marked invalid, and
                // its visibility is set either way because holders are reused for other sensors.
                holder.serial.hint =
                    getDescription(
                        key = item.info.serial.key,
                        firstPlaceholder = item.info.index + 1
                    );holder.serial.editText?.setText(
                    item.info.serial.value
                );holder.serial.visibility =
                    if (item.info.serial.isInvalid) View.GONE else View.VISIBLE
                holder.lowerAlarm.hint =
                    getDescription(
                        key = item.info.lowAlarmThreshold.key,
                        firstPlaceholder = item.info.index + 1
                    ); holder.lowerAlarm.editText?.setText(
                    item.info.lowAlarmThreshold.value
                )
                holder.upperAlarm.hint =
                    getDescription(
                        key = item.info.highAlarmThreshold.key,
                        firstPlaceholder = item.info.index + 1
                    ); holder.upperAlarm.editText?.setText(
                    item.info.highAlarmThreshold.value
                )

                // Both alarm fields show the unit of the low threshold; the high threshold's
                // measUnit is not read.
                val units = item.info.lowAlarmThreshold.measUnit
                holder.lowerAlarm.suffixText = units;holder.upperAlarm.suffixText = units


            }
        } else {
            with(holder as ViewHolder) {
                // Slots whose keys have not arrived yet stay in the list as null, so the row keeps
                // its position but its input is hidden. Visibility is set in both branches because
                // a reused holder may have been hidden before.
                if (item == null) {
                    input.visibility = View.GONE
                } else {
                    input.visibility = View.VISIBLE
                    input.hint = getDescription(key = item.key)
                    holder.input.editText?.setText(item.value)
                    input.suffixText = item.measUnit
                }
            }
        }
    }

    /**
     * Positions run from 0 to sensors.size + 16, and getItemViewType and onBindViewHolder index
     * StoredData.list with them.
     */
    override fun getItemCount() = StoredData.sensors.size + 17

    /**
     * Later data follows the same path as the constructor's values, so a partial list updates only
     * the slots its keys name and leaves the others as they were.
     */
    fun updateCharList(data: List<DataChar>) = fillChars(data)

    /**
     * Maps a key to its label string. Only the three sensor keys use firstPlaceholder, which they
     * pass as the format argument, so firstPlaceholder 3 formats the sensor serial label with 3.
     * Keys not listed, such as Sensor, give an empty string.
     */
    private fun getDescription(key: DataChar.Keys, firstPlaceholder: Int? = null): String {
        return when (key) {
            DataChar.Keys.MissionState -> App.res.getString(R.string.input_label_mission_state)
            DataChar.Keys.DeviceTime -> App.res.getString(R.string.input_label_time)
            DataChar.Keys.MeasurePeriod -> App.res.getString(R.string.input_label_measure_period)
            DataChar.Keys.LaunchTime -> App.res.getString(R.string.input_label_launch_time)
            DataChar.Keys.MeasureCount -> App.res.getString(R.string.input_label_journal_size)
            DataChar.Keys.RingMode -> App.res.getString(R.string.input_label_ring_mode)
            DataChar.Keys.Comment -> App.res.getString(R.string.label_text_comment)
            DataChar.Keys.Vendor -> App.res.getString(R.string.label_text_company)
            DataChar.Keys.Post -> App.res.getString(R.string.label_text_post)
            DataChar.Keys.Phone -> App.res.getString(R.string.label_text_phone)
            DataChar.Keys.Email -> App.res.getString(R.string.label_text_email)
            DataChar.Keys.Name1 -> App.res.getString(R.string.label_text_product)
            DataChar.Keys.ShipmentNumber -> App.res.getString(R.string.label_text_partyNumber)
            DataChar.Keys.DeviceSerial -> App.res.getString(R.string.input_label_device_serial)
            DataChar.Keys.UserLabel -> App.res.getString(R.string.label_userLabel)
            DataChar.Keys.DeviceName -> App.res.getString(R.string.label_deviceName)
            DataChar.Keys.Power -> App.res.getString(R.string.input_label_power)
            DataChar.Keys.SensorSerial -> App.res.getString(
                R.string.input_label_sensors_serial,
                firstPlaceholder
            )
            DataChar.Keys.SensorLowAlarmThreshold -> App.res.getString(
                R.string.input_label_channel_low,
                firstPlaceholder
            )
            DataChar.Keys.SensorHighAlarmThreshold -> App.res.getString(
                R.string.input_label_channel_high,
                firstPlaceholder
            )
            else -> ""
        }
    }

    /**
     * Holds one nullable slot per fixed row plus the sensor list. As an object it is a single
     * instance shared by every DataScreenItemAdapter, so values stored through one adapter are
     * shown by the next one created.
     */
    private object StoredData {
        var missionState: DataChar? = null
        var deviceTime: DataChar? = null
        var measurePeriod: DataChar? = null
        var launchTime: DataChar? = null
        var measureCount: DataChar? = null
        var ringMode: DataChar? = null
        var comment: DataChar? = null
        var vendor: DataChar? = null
        var post: DataChar? = null
        var phone: DataChar? = null
        var email: DataChar? = null
        var name: DataChar? = null
        var shipmentNumber: DataChar? = null
        var deviceSerial: DataChar? = null
        var userLabel: DataChar? = null
        var deviceName: DataChar? = null
        var power: DataChar? = null
        val sensors: MutableList<ChannelChar> = mutableListOf<ChannelChar>()

        /**
         * A new list is built on every access, so it always reflects the current slots. Rows 0 to
         * 9 are the first ten fixed fields, sensors start at 10, and comment through
         * shipmentNumber follow. With two sensors the list has 19 entries and comment sits at 12,
         * matching getItemCount.
         */
        val list: List<DataChar?>
            get() {
                val result = mutableListOf(
                    missionState,
                    deviceTime,
                    measurePeriod,
                    launchTime,
                    measureCount,
                    ringMode,
                    deviceName,
                    userLabel,
                    deviceSerial,
                    power,
                );result.addAll(sensors);
                result.addAll(
                    listOf(
                        comment, vendor, post, phone, email, name, shipmentNumber
                    )
                )

                return result
            }
    }

    /**
     * Caches the three input layouts of a sensor row so that binding does not look them up again.
     */
    inner class SensorViewHolder(binding: ListSensorItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val serial: TextInputLayout = binding.serial
        val upperAlarm: TextInputLayout = binding.upperAlarm
        val lowerAlarm: TextInputLayout = binding.lowerAlarm
    }


    inner class ViewHolder(binding: FragmentTextItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val input: TextInputLayout = binding.fieldInput

        init {
            // Text rows are display only: the inner EditText cannot take focus, so the user cannot
            // type into it.
            input.editText?.isFocusable = false
        }
    }
}
