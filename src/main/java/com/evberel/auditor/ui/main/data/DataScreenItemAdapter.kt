/*
 * Shows device and mission data as a RecyclerView list of read-only text fields, with one
 * three-field row for each sensor. Incoming DataChar values are sorted by key into the shared
 * StoredData object, whose list getter builds the display order anew on every call: nine fixed
 * fields, then the sensor entries, then seven more fixed fields. getItemCount, getItemViewType and
 * onBindViewHolder all index into that rebuilt list, so the trailing fields move down one position
 * each time a sensor is appended. Because StoredData is an object, its values outlive any one
 * adapter, and a new adapter starts with whatever an earlier one stored.
 */
package com.evberel.auditor.ui.main.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentTextItemBinding
import com.evberel.auditor.databinding.ListSensorItemBinding
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.chars.SensorInfosChar
import timber.log.Timber

/**
 * The constructor values go through fillChars during construction, so the first layout pass
 * already sees them.
 */
class DataScreenItemAdapter(values: List<DataChar?>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds one nullable slot per scalar key plus a growable sensor list; a slot that is still
     * null is bound as a hidden row, so every fixed position exists from the start.
     */
    private object StoredData {
        var missionState: DataChar? = null
        var deviceTime: DataChar? = null
        var measurePeriod: DataChar? = null
        var launchTime: DataChar? = null
        var measureCount: DataChar? = null
        var ringMode: DataChar? = null
        val sensorsInfo = mutableListOf<SensorInfosChar>()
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

        val list: List<DataChar?>
            get() {
                // The list is rebuilt on each access, so its size is always 16 plus
                // sensorsInfo.size, which is exactly what getItemCount reports. Example: with two
                // sensors they sit at positions 9 and 10, and comment moves from 9 to 11.
                val list = mutableListOf(
                    missionState,
                    deviceTime,
                    measurePeriod,
                    launchTime,
                    measureCount,
                    ringMode,
                    deviceName,
                    userLabel,
                    deviceSerial
                )
                list.addAll(sensorsInfo)
                list.addAll(
                    listOf(
                        comment,
                        vendor,
                        post,
                        phone,
                        email,
                        name,
                        shipmentNumber
                    )
                )
                return list
            }
    }

    init {
        this.notifyItemInserted(13)
        fillChars(values)
    }

    /**
     * Row for a single labelled value; the inner EditText is made non-focusable so the field only
     * displays data and cannot be edited.
     */
    inner class ViewHolder(binding: FragmentTextItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val input = binding.fieldInput
        init {
            input.editText?.focusable = View.NOT_FOCUSABLE
        }
    }

    /**
     * Row for one sensor, holding its serial and its upper and lower alarm thresholds.
     */
    inner class SensorViewHolder(binding: ListSensorItemBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val serial = binding.serial
        val upperAlarm = binding.upperAlarm
        val lowerAlarm = binding.lowerAlarm
    }

    /**
     * Every entry must be non-null, or the !! throws. A value replaces any earlier one stored for
     * the same key, and its position is then found with indexOf in the freshly built list, e.g.
     * MeasurePeriod maps to 2. Unknown keys are only logged and dropped.
     */
    private fun fillChars(values: List<DataChar?>) {
        values.forEach { dc ->
            when (dc!!.key) {
                DataChar.Keys.MissionState -> {
                    StoredData.missionState = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.missionState))
                }
                DataChar.Keys.DeviceTime -> {
                    StoredData.deviceTime = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.deviceTime))
                }
                DataChar.Keys.MeasurePeriod -> {
                    StoredData.measurePeriod = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.measurePeriod))
                }
                DataChar.Keys.LaunchTime -> {
                    StoredData.launchTime = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.launchTime))
                }
                DataChar.Keys.MeasureCount -> {
                    StoredData.measureCount = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.measureCount))
                }
                DataChar.Keys.RingMode -> {
                    StoredData.ringMode = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.ringMode))
                }
                DataChar.Keys.Comment -> {
                    StoredData.comment = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.comment))
                }
                DataChar.Keys.Vendor -> {
                    StoredData.vendor = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.vendor))
                }
                DataChar.Keys.Post -> {
                    StoredData.post = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.post))
                }
                DataChar.Keys.Phone -> {
                    StoredData.phone = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.phone))
                }
                DataChar.Keys.Email -> {
                    StoredData.email = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.email))
                }
                DataChar.Keys.Name1 -> {
                    StoredData.name = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.name))
                }
                DataChar.Keys.ShipmentNumber -> {
                    StoredData.shipmentNumber = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.shipmentNumber))
                }
                DataChar.Keys.DeviceSerial -> {
                    StoredData.deviceSerial = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.deviceSerial))
                }
                DataChar.Keys.UserLabel -> {
                    StoredData.userLabel = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.userLabel))
                }
                DataChar.Keys.DeviceName -> {
                    StoredData.deviceName = dc
                    this.notifyItemChanged(StoredData.list.indexOf(StoredData.deviceName))
                }
                // Entries with this key must be SensorInfosChar instances, or the cast throws.
                DataChar.Keys.SensorInfos -> {
                    processNewSensorInfo(dc as SensorInfosChar)
                }
                else -> {
                    Timber.e("Unknown tag ${dc.key}")
                }
            }
        }
    }

    /**
     * info.num is the sensor's slot. If the list holds num or fewer entries, the entry is appended
     * at the end and announced as an insertion; otherwise slot num is overwritten. Example: on an
     * empty list num 0 is appended and inserted at position 9; a second num 0 finds size 1 > 0 and
     * replaces it, notifying a change at 9.
     */
    private fun processNewSensorInfo(sic: SensorInfosChar) {
        if (StoredData.sensorsInfo.size <= sic.info.num) {
            StoredData.sensorsInfo.add(sic)
            this.notifyItemInserted(StoredData.list.indexOf(sic))
        } else {
            StoredData.sensorsInfo[sic.info.num] = sic
            this.notifyItemChanged(StoredData.list.indexOf(sic))
        }
    }

    /**
     * No notification is sent here, so the RecyclerView is not told that the item count dropped by
     * the number of sensors removed.
     */
    fun clearSensorInfo() {
        StoredData.sensorsInfo.clear()
    }

    /**
     * 0 marks a sensor row and 1 any other row, including null slots; onCreateViewHolder relies on
     * these same two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (StoredData.list[position] is SensorInfosChar)
            0 else 1
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Any view type other than 0 or 1 throws.
        val holder: RecyclerView.ViewHolder = when(viewType) {
            0 -> SensorViewHolder(
                ListSensorItemBinding.inflate(
                LayoutInflater.from(parent.context),
            parent,
            false
                )
            )
            1 -> ViewHolder(
                FragmentTextItemBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
            else -> throw Exception("Unknown item type")
        }
        return holder
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        // dc is null for fixed fields that have not been received yet.
        val dc = StoredData.list[position]

        when(dc) {
            is SensorInfosChar -> {
                (holder as SensorViewHolder).apply {
                    // Labels use num + 1, so the sensor in slot 0 is shown as number 1.
                    serial.hint = getDescription(
                        dc.info.serial.key,
                    dc.info.num + 1)
                    serial.editText?.setText(dc.info.serial.value)
                    // The serial row is hidden when its value is the string "0".
                    serial.visibility = if (dc.info.serial.value != "0")
                        View.VISIBLE else View.GONE

                    lowerAlarm.hint = getDescription(
                        dc.info.lowAlarmThreshold.key,
                        dc.info.num + 1)
                    lowerAlarm.editText?.setText(dc.info.lowAlarmThreshold.value)


                    upperAlarm.hint = getDescription(
                        dc.info.highAlarmThreshold.key,
                        dc.info.num + 1)
                    upperAlarm.editText?.setText(dc.info.highAlarmThreshold.value)

                    // The unit of the low threshold becomes the suffix of both alarm fields; the
                    // high threshold's unit is not read.
                    dc.info.lowAlarmThreshold.measUnit?.also { mu ->
                        lowerAlarm.suffixText = mu
                        upperAlarm.suffixText = mu
                    }
                }
            }
            else -> {
                (holder as ViewHolder).apply {
                    when(dc){
                        // A null slot keeps its position in the list but hides the field.
                        null -> {
                            input.visibility = View.GONE
                        }
                        else -> {
                            input.visibility = View.VISIBLE
                            input.hint = getDescription(dc.key)
                            input.editText?.setText(dc.value)
                            dc.measUnit?.also { mu ->
                                input.suffixText = mu
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 16 is the number of fixed slots in StoredData.list; the sensor rows are added on top of
     * that.
     */
    override fun getItemCount(): Int {
        return StoredData.sensorsInfo.size + 16// + number of views corresponding to sensor char
    }

    /**
     * Follows the same path as construction, so a partial list updates only the keys it contains.
     */
    fun updateCharList(data: MutableList<out DataChar?>) {
        fillChars(data)
    }

    /**
     * Looks up the label for a key in the App resources; the three sensor keys format
     * firstPlaceholder into their string, and any key not listed, DeviceName among them, gets an
     * empty label.
     */
    private fun getDescription(key: DataChar.Keys, firstPlaceholder: Int? = null): String {
        return when (key) {
            DataChar.Keys.MissionState -> {
                App.getRes().getString(R.string.input_label_mission_state)
            }
            DataChar.Keys.DeviceTime -> {
                App.getRes().getString(R.string.input_label_time)
            }
            DataChar.Keys.MeasurePeriod -> {
                App.getRes().getString(R.string.input_label_measure_period)
            }
            DataChar.Keys.LaunchTime -> {
                App.getRes().getString(R.string.input_label_launch_time)
            }
            DataChar.Keys.MeasureCount -> {
                App.getRes().getString(R.string.input_label_journal_size)
            }
            DataChar.Keys.RingMode -> {
                App.getRes().getString(R.string.input_label_ring_mode)
            }
            DataChar.Keys.Comment -> {
                App.getRes().getString(R.string.input_label_comment)
            }
            DataChar.Keys.Vendor -> {
                App.getRes().getString(R.string.input_label_vendor)
            }
            DataChar.Keys.Post -> {
                App.getRes().getString(R.string.input_label_post)
            }
            DataChar.Keys.Phone -> {
                App.getRes().getString(R.string.input_label_phone)
            }
            DataChar.Keys.Email -> {
                App.getRes().getString(R.string.input_label_email)
            }
            DataChar.Keys.Name1 -> {
                App.getRes().getString(R.string.input_label_name)
            }
            DataChar.Keys.ShipmentNumber -> {
                App.getRes().getString(R.string.input_label_shipment_num)
            }
            DataChar.Keys.DeviceSerial -> {
                App.getRes().getString(R.string.input_label_device_serial)
            }
            DataChar.Keys.UserLabel -> {
                App.getRes().getString(R.string.input_label_user_label)
            }
            DataChar.Keys.SensorSerial -> {
                App.getRes().getString(R.string.input_label_sensors_serial, firstPlaceholder)
            }
            DataChar.Keys.SensorLowAlarmThreshold -> {
                App.getRes().getString(R.string.input_label_channel_low, firstPlaceholder)
            }
            DataChar.Keys.SensorHighAlarmThreshold -> {
                App.getRes().getString(R.string.input_label_channel_high, firstPlaceholder)
            }
            else -> {
                ""
            }
        }
    }
}
