/*
 * Builds and runs the form for setting up a new logging mission. All inputs edit the shared
 * missionConfig held by the activity-scoped DataViewModel. onCreateView creates every widget and
 * wires the apply button and the menu, then calls fn_updateTemplates and fn_updateWidgets, which
 * rebuilds the scrolling form from the current config. Widget edits go into the config through
 * handler objects, error changes recompute the apply button, and fn_updateInfo derives the shown
 * duration and end time. Starting goes through fd_model.startMission, the runMission observer
 * reacts to the outcome, and on stop or destroy the config is saved when saveIfDiff finds it
 * differs from missionInfo.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.DeviceModule.MissionConfig
import com.evberel.auditor.FloatRange
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime
import com.evberel.auditor.Widgets.ButtonWidget
import com.evberel.auditor.Widgets.CustomMenu
import com.evberel.auditor.Widgets.DropWidget
import com.evberel.auditor.Widgets.EditDateTimeWidget
import com.evberel.auditor.Widgets.EditFloat2Widget
import com.evberel.auditor.Widgets.EditStrWidget
import com.evberel.auditor.Widgets.EditUIntWidget
import com.evberel.auditor.Widgets.LineWidget
import com.evberel.auditor.Widgets.TextLineWidget
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import java.time.OffsetDateTime

class NewMissionFragment : Fragment() {

    /**
     * Scoped to the activity, so this fragment reads and writes the same missionConfig,
     * missionInfo and sensorsInfo as anything else using that activity's DataViewModel.
     */
    private val fd_model: DataViewModel by activityViewModels()

    private val fd_menu = CustomMenu()
    /**
     * The three menu items are created once with the fragment; save and delete are re-enabled or
     * disabled whenever the template name changes.
     */
    private val fd_m_saveAs = fd_menu.add()
    private val fd_m_save = fd_menu.add()
    private val fd_m_delete = fd_menu.add()
    /**
     * Kept from onCreateView because fn_updateWidgets needs it, together with fd_inflater, to
     * build new Channel widgets on each rebuild.
     */
    private var fd_container: ViewGroup? = null
    private lateinit var fd_inflater: LayoutInflater
    private lateinit var fd_root: LinearLayout
    private lateinit var fd_w_templates: DropWidget
    private lateinit var fd_w_tSeparator: LineWidget
    private lateinit var fd_scroll: ScrollView
    private lateinit var fd_scrollContent: LinearLayout
    private lateinit var fd_w_startMode: DropWidget
    /**
     * Declared internal, unlike the other widgets, so it can be reached from outside this class
     * within the module.
     */
    internal lateinit var fd_w_startTime: EditDateTimeWidget
    private lateinit var fd_w_interval: EditUIntWidget
    private lateinit var fd_w_capacity: EditUIntWidget
    private lateinit var fd_w_logMode: DropWidget
    private lateinit var fd_w_duratonInfo: TextLineWidget
    private lateinit var fd_w_endingInfo: TextLineWidget
    private lateinit var fd_w_chSeparator: LineWidget
    /**
     * Holds one Channel per entry of config.channels and is replaced on every fn_updateWidgets. It
     * starts as an empty list so fn_updateButtonState can iterate it before the first rebuild.
     */
    private lateinit var fd_w_channels: List<Channel>
    private lateinit var fd_w_textSeparator: LineWidget
    private lateinit var fd_w_company: EditStrWidget
    private lateinit var fd_w_post: EditStrWidget
    private lateinit var fd_w_phone: EditStrWidget
    private lateinit var fd_w_product: EditStrWidget
    private lateinit var fd_w_partyNumber: EditStrWidget
    private lateinit var fd_w_email: EditStrWidget
    private lateinit var fd_w_comment: EditStrWidget
    private lateinit var fd_w_applyButton: ButtonWidget

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handles the result of a mission start. A null value means there is nothing pending, so
        // it is ignored.
        fd_model.messages.runMission.observe(viewLifecycleOwner) { event ->
            if (event == null)
                return@observe

            // Resets the value after reading it, so a later observer attached to this LiveData
            // does not get the same result again and re-show the dialog or navigate twice.
            fd_model.messages.runMission.postValue(null)

            // An empty message means success and leaves the screen; any other text is shown as the
            // error.
            if (event.isEmpty()) {
                this.findNavController().navigateUp()
            } else {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.title_error))
                    .setMessage(event)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
            }
        }

        fd_m_saveAs.setText(R.string.menu_saveAs)
        fd_m_save.setText(R.string.menu_save)
        fd_m_delete.setText(R.string.menu_delete)
        // The menu is tied to the view lifecycle: its items show only while the view is resumed
        // and are removed when the view is destroyed.
        requireActivity().addMenuProvider(fd_menu, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onStop() {
        // Saves the edited config when it differs from the device's mission info; nothing happens
        // while missionInfo has no value. onDestroy repeats the same check.
        val info = fd_model.missionInfo.value
        if (info != null) {
            fd_model.missionConfig.saveIfDiff(info)
        }

        super.onStop()
    }

    override fun onDestroy() {
        val info = fd_model.missionInfo.value
        if (info != null) {
            fd_model.missionConfig.saveIfDiff(info)
        }

        super.onDestroy()
    }

    /**
     * Recomputes the two info lines from the config. Start time follows the start mode: the
     * current time, the chosen date-time, or an empty UnixTime when there is none. Duration is
     * interval × capacity. Example: a 60 s interval and a capacity of 10000 give 600000 s, shown
     * as 6 days 22 hours (166 total hours mod 24), and the end time is the start plus 600000 s.
     */
    internal fun fn_updateInfo() {
        val config = fd_model.missionConfig
        val startTime = when(config.startMode) {
            MissionConfig.StartMode.curentDt -> UnixTime(OffsetDateTime.now())
            MissionConfig.StartMode.dateTime -> config.dateTime
            MissionConfig.StartMode.withoutDt -> UnixTime()
        }
        // While either field shows an error, no duration is given, even if the config still holds
        // an earlier valid value.
        val durationSec = if (fd_w_interval.isError() || fd_w_capacity.isError())
            null
        else {
            val interval = config.interval
            // With no capacity set in the config, the device's full capacity is used instead.
            val capacity = config.capacity ?: fd_model.sensorsInfo.value?.capacity
            if (interval != null && capacity != null) {
                interval.toLong() * capacity.toLong()
            } else null
        }
        val endTime = if (durationSec != null) {
            startTime.added(durationSec)
        } else UnixTime()

        fd_w_duratonInfo.r.setText(
            if (durationSec != null) {
                val derivedDuration = Duration.ofSeconds(durationSec)
                derivedDuration.toDays().toString() + getString(R.string.value_unit_day) + " " +
                derivedDuration.toHours().mod(24).toString() + getString(R.string.value_unit_hour)
            } else
                getString(R.string.value_noData)
        )
        fd_w_endingInfo.r.setText(
            if (endTime.isValid)
                endTime.toString()
            else
                getString(R.string.value_noData)
        )
        // In ring mode the same two numbers are relabelled as capacity and log overflow instead of
        // mission duration and end.
        fd_w_duratonInfo.l.setText(
            if (config.isRingMode)
                R.string.label_capacity
            else
                R.string.label_missionDuration
        )
        fd_w_endingInfo.l.setText(
            if (config.isRingMode)
                R.string.label_logOverflow
            else
                R.string.label_missionEnd
        )
    }

    /**
     * Fills the template drop-down. Entry 0 is always the device's current setup, and the sorted
     * saved names follow it. A null configName selects the device entry, an empty one shows the
     * custom text, and any other name is shown as itself.
     */
    private fun fn_updateTemplates() {
        val texts = MutableList(1) { getString(R.string.value_template_device) }
        texts += MissionConfig.names.sorted()

        val current = when(val it = fd_model.missionConfig.configName) {
            null -> getString(R.string.value_template_device)
            "" -> getString(R.string.value_template_custom)
            else -> it
        }

        fd_w_templates.setHint(R.string.label_template)
        fd_w_templates.setTexts(texts, current)
        fd_w_templates.setValueChangeHandler(false) { index, needApply ->
            if (needApply) {
                // Index 0 copies the device's mission info back into the config, if there is any.
                // A higher index loads the saved template by its displayed name. Either way the
                // whole form is rebuilt from the new config.
                if (index == 0) {
                    val info = fd_model.missionInfo.value
                    if (info != null) {
                        fd_model.missionConfig.set(info)
                    }
                } else if (index > 0) {
                    fd_model.missionConfig.load(fd_w_templates.text())
                }

                fn_updateWidgets()
            }
        }

        // Save and delete act on a named template, so they are disabled for the device entry
        // (null) and the custom one (empty).
        fd_m_save.setEnabled(!fd_model.missionConfig.configName.isNullOrEmpty())
        fd_m_delete.setEnabled(!fd_model.missionConfig.configName.isNullOrEmpty())
    }

    /**
     * Rebuilds the scrolling form from missionConfig. It first overlays the device's current
     * channels on the config. When that reports false, a warning is shown, but the rebuild still
     * goes on with the overlaid config.
     */
    private fun fn_updateWidgets() {
        val config = fd_model.missionConfig

        val info = fd_model.sensorsInfo.value
        if (info != null && !config.overlayDeviceCurrentChannels(info)) {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_warning)
                .setMessage(R.string.message_configChannelsDiff)
                .setPositiveButton(R.string.button_ok, null)
                .show()
        }

        fd_m_save.setEnabled(!config.configName.isNullOrEmpty())
        fd_m_delete.setEnabled(!config.configName.isNullOrEmpty())

        // Clears every view so each section can be re-added in order. Non-channel widgets are
        // reused, while channel widgets are recreated below.
        fd_scrollContent.removeAllViews()

        fd_w_channels = List(config.channels.size) { Channel(fd_inflater, fd_container) }
        // ----------------------- mission global properties section
        fd_w_startMode.setHint(R.string.label_startMode)
        fd_w_startMode.setTexts(
            arrayOf(
                getString(R.string.value_startMode_currentDt),
                getString(R.string.value_startMode_dateTime),
                getString(R.string.value_startMode_withoutDt)
            ).toList()
        )
        fd_w_startMode.setValueChangeHandler(true, StartModeChanged(config, this))
        // The index follows the order of the three texts above: current date-time, chosen
        // date-time, no date-time.
        fd_w_startMode.setValue(config.startModeIndex)
        fd_scrollContent.addView(fd_w_startMode.root())

        fd_w_startTime.setHint(R.string.label_startDt)
        fd_w_startTime.setLimit(true, true)
        fd_w_startTime.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_startTime.setValue(config.dateTime)
        fd_w_startTime.setValueChangeHandler(DateTimeChanged(config, this))
        fd_scrollContent.addView(fd_w_startTime.root())

        fd_w_interval.setHint(R.string.label_interval)
        fd_w_interval.setUnits(R.string.value_unit_sec)
        fd_w_interval.setErrorChangeHandler { fn_updateButtonState() }
        // Uses the interval range reported in missionInfo, or 1 up to UInt.MAX_VALUE when no
        // mission info is loaded.
        val intervalRange = (fd_model.missionInfo.value?.intervalRange) ?: (1u..UInt.MAX_VALUE)
        fd_w_interval.setRange(intervalRange, true)
        fd_w_interval.setValue(config.interval)
        fd_w_interval.setValueChangeHandler(IntervalChanged(config, this))
        fd_scrollContent.addView(fd_w_interval.root())

        // The device capacity both caps the range and is shown in the hint. For example, a
        // capacity of 16000 gives the range 1u..16000u. With no sensor info the upper bound is
        // UInt.MAX_VALUE.
        val capacityLimit = fd_model.sensorsInfo.value?.capacity
        if (capacityLimit != null)
            fd_w_capacity.setHint(getString(R.string.label_capacityLimit_args, capacityLimit.toString()))
        else
            fd_w_capacity.setHint(R.string.label_capacityLimit)
        fd_w_capacity.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_capacity.setRange(1u..(capacityLimit ?: UInt.MAX_VALUE), false)
        fd_w_capacity.setValue(config.capacity)
        fd_w_capacity.setValueChangeHandler(CapacityChanged(config, this))
        fd_scrollContent.addView(fd_w_capacity.root())

        fd_w_logMode.setHint(R.string.label_logMode)
        fd_w_logMode.setTexts(
            arrayOf(
                getString(R.string.value_logMode_single),
                getString(R.string.value_logMode_ring)
            ).toList()
        )
        // Index 0 is single mode and 1 is ring mode, matching the order of the texts just set.
        fd_w_logMode.setValue(if (config.isRingMode) 1 else 0)
        fd_w_logMode.setValueChangeHandler(true, RingModeChanged(config, this))
        fd_scrollContent.addView(fd_w_logMode.root())

        fd_scrollContent.addView(fd_w_duratonInfo.root())
        fd_scrollContent.addView(fd_w_endingInfo.root())
        // ----------------------- channels section
        fd_w_chSeparator.setMarginId(R.dimen.padding, null)
        fd_scrollContent.addView(fd_w_chSeparator.root())
        // Builds one label line and one threshold pair for each configured channel. Sensor data is
        // looked up by the same index and may be missing.
        for ((chIndex, channel) in fd_w_channels.withIndex()) {
            val chNum = chIndex + 1
            val chCfg = config.channels[chIndex]

            val sensorChannel = fd_model.sensorsInfo.value?.channels?.getOrNull(chIndex)
            val chInfo = sensorChannel?.info

            val sn = chInfo?.serial
            // The channel is titled by its serial when that is valid, and otherwise by its 1-based
            // position. For example, index 2 without a serial is shown as "3".
            val chName = (if (sn != null && sn.isValid)
                sn.value
            else
                null) ?: chNum.toString()

            channel.texts.l.setText(getString(R.string.label_channel_args, chName))
            channel.texts.l.setBold(true)

            if (chInfo != null) {
                // Shows the last measured value with its unit, or "---" when none is known. The
                // line is disabled because it only displays data.
                channel.texts.r.setText("${
                    chInfo.lastValue?.value ?: "---"
                } ${
                    chInfo.lastValue?.measUnit ?: ""
                }")
                channel.texts.r.isEnabled = false
            }

            channel.edits.l.setHint(R.string.label_thresholdLow)
            channel.edits.r.setHint(R.string.label_thresholdHigh)

            channel.edits.l.setErrorChangeHandler { fn_updateButtonState() }
            channel.edits.r.setErrorChangeHandler { fn_updateButtonState() }

            channel.edits.l.setValue(chCfg.thresholds.l)
            channel.edits.r.setValue(chCfg.thresholds.h)

            channel.edits.l.setUnits(chInfo?.lastValue?.measUnit)
            channel.edits.r.setUnits(chInfo?.lastValue?.measUnit)

            // The allowed threshold range comes from the sensor's measurement limits; either end
            // is NaN when the sensor or its limit is unknown.
            channel.edits.setRange(FloatRange(
                chInfo?.lowMeasureThreshold?.rawValue ?: Float.NaN,
                chInfo?.highMeasureThreshold?.rawValue ?: Float.NaN
            ), false)

            // The handlers are bound to this channel's own config entry, so edits write straight
            // into config.channels[chIndex].
            channel.edits.l.setValueChangeHandler(SetChannelLowThreshold(chCfg))
            channel.edits.r.setValueChangeHandler(SetChannelHighThreshold(chCfg))
            channel.pushTo(fd_scrollContent)
        }
        // ----------------------- text properties section
        fd_w_textSeparator.setMarginId(R.dimen.padding, R.dimen.padding)
        fd_scrollContent.addView(fd_w_textSeparator.root())

        // Each text field below gets the same limit of 127 and the same wiring: its error state
        // feeds the apply button, it starts from the config value or an empty string, and its
        // handler writes changes back into the config.
        fd_w_company.setLimit(127, false)
        fd_w_company.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_company.setText(config.company ?: "")
        fd_w_company.setTextChangeHandler(SetCompany(config))
        fd_scrollContent.addView(fd_w_company.root())
        fd_w_company.setHint(R.string.label_text_company)

        fd_w_post.setLimit(127, false)
        fd_w_post.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_post.setText(config.post ?: "")
        fd_w_post.setTextChangeHandler(SetPost(config))
        fd_scrollContent.addView(fd_w_post.root())
        fd_w_post.setHint(R.string.label_text_post)

        fd_w_phone.setLimit(127, false)
        fd_w_phone.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_phone.setText(config.phone ?: "")
        fd_w_phone.setTextChangeHandler(SetPhone(config))
        fd_scrollContent.addView(fd_w_phone.root())
        fd_w_phone.setHint(R.string.label_text_phone)

        fd_w_product.setLimit(127, false)
        fd_w_product.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_product.setText(config.product ?: "")
        fd_w_product.setTextChangeHandler(SetProduct(config))
        fd_scrollContent.addView(fd_w_product.root())
        fd_w_product.setHint(R.string.label_text_product)

        fd_w_partyNumber.setLimit(127, false)
        fd_w_partyNumber.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_partyNumber.setText(config.partyNumber ?: "")
        fd_w_partyNumber.setTextChangeHandler(SetPartyNumber(config))
        fd_scrollContent.addView(fd_w_partyNumber.root())
        fd_w_partyNumber.setHint(R.string.label_text_partyNumber)

        fd_w_email.setLimit(127, false)
        fd_w_email.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_email.setText(config.email ?: "")
        fd_w_email.setTextChangeHandler(SetEmail(config))
        fd_scrollContent.addView(fd_w_email.root())
        fd_w_email.setHint(R.string.label_text_email)

        fd_w_comment.setLimit(127, false)
        fd_w_comment.setErrorChangeHandler { fn_updateButtonState() }
        fd_w_comment.setText(config.comment ?: "")
        fd_w_comment.setTextChangeHandler(SetComment(config))
        fd_scrollContent.addView(fd_w_comment.root())
        fd_w_comment.setHint(R.string.label_text_comment)

        // The apply button is always the last item. fn_updateInfo then fills the duration and end
        // lines from the freshly loaded values.
        fd_scrollContent.addView(fd_w_applyButton.root())

        fn_updateInfo()
    }

    /**
     * Start is allowed only when no field reports an error. This includes every channel's
     * threshold pair, which is checked as a whole through edits.isError.
     */
    private fun fn_updateButtonState() {
        fd_w_applyButton.setEnabled(!fd_w_startTime.isError() && !fd_w_interval.isError() && !fd_w_capacity.isError()
                && !fd_w_company.isError() && !fd_w_post.isError() && !fd_w_phone.isError() && !fd_w_product.isError()
                && !fd_w_partyNumber.isError() && !fd_w_email.isError() && !fd_w_comment.isError()
                && fd_w_channels.all{ !it.edits.isError() }
            )
    }

    /**
     * Creates fresh widgets for each new view and keeps the inflater and container for later
     * channel rebuilds. The fixed header (template drop-down and separator) sits above a
     * ScrollView whose inner layout fn_updateWidgets refills.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        fd_container = container
        fd_inflater = inflater

        fd_root = LinearLayout(requireContext())
        fd_w_templates = DropWidget(inflater, container)
        fd_w_tSeparator = LineWidget(inflater, container)
        fd_scroll = ScrollView(requireContext())
        fd_scrollContent = LinearLayout(requireContext())
        fd_w_startMode = DropWidget(inflater, container)
        fd_w_startTime = EditDateTimeWidget(inflater, container, parentFragmentManager)
        fd_w_interval = EditUIntWidget(inflater, container)
        fd_w_capacity = EditUIntWidget(inflater, container)
        fd_w_logMode = DropWidget(inflater, container)
        fd_w_duratonInfo = TextLineWidget(inflater, container)
        fd_w_endingInfo = TextLineWidget(inflater, container)
        fd_w_chSeparator = LineWidget(inflater, container)
        fd_w_channels = listOf()
        fd_w_textSeparator = LineWidget(inflater, container)
        fd_w_company = EditStrWidget(inflater, container)
        fd_w_post = EditStrWidget(inflater, container)
        fd_w_phone = EditStrWidget(inflater, container)
        fd_w_product = EditStrWidget(inflater, container)
        fd_w_partyNumber = EditStrWidget(inflater, container)
        fd_w_email = EditStrWidget(inflater, container)
        fd_w_comment = EditStrWidget(inflater, container)
        fd_w_applyButton = ButtonWidget(inflater, container)

        val padding = resources.getDimension(R.dimen.padding).toInt()
        val bgColor = resources.getColor(R.color.background, null)

        // ---------------------------------------------------
        fd_root.orientation = LinearLayout.VERTICAL
        fd_root.setPadding(0, padding, 0, 0)
        fd_root.setBackgroundColor(bgColor)

        // Copies the widget's existing layout params and only adds side margins, so its own width
        // and height settings are kept.
        fd_w_templates.root().layoutParams = LinearLayout.LayoutParams(fd_w_templates.root().layoutParams).apply {
            setMargins(padding, 0, padding, 0)
        }
        fd_root.addView(fd_w_templates.root())

        fd_w_tSeparator.setMarginId(R.dimen.padding, null)
        fd_root.addView(fd_w_tSeparator.root())

        fd_root.addView(fd_scroll)

        // ---------------------------------------------------
        fd_scrollContent.orientation = LinearLayout.VERTICAL
        fd_scrollContent.setPadding(padding, padding, padding, padding)
        fd_scrollContent.setBackgroundColor(bgColor)

        fd_scroll.addView(fd_scrollContent)

        // ---------------------------------------------------
        fd_w_applyButton.setText(R.string.button_startMission)
        // Before starting, each channel's high threshold is checked against its low one. At the
        // first inverted pair, a dialog names that channel by its label and the start is
        // abandoned.
        fd_w_applyButton.setClickHandler {
            for (channel in fd_w_channels) {
                val low = channel.edits.l.value()
                val high = channel.edits.r.value()
                if (high < low) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(getString(R.string.title_error))
                        .setMessage(channel.texts.l.text() + "\n" + getString(R.string.message_thresholdsInvert))
                        .setPositiveButton(R.string.button_close, null)
                        .show()
                    return@setClickHandler
                }
            }

            // A non-null reason is shown right away as an error. Whatever later arrives on
            // messages.runMission is handled by the observer in onViewCreated.
            val reason = fd_model.startMission(fd_model.missionConfig)
            if (reason != null) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.title_error))
                    .setMessage(reason)
                    .setPositiveButton(R.string.button_close, null)
                    .show()
            }
        }

        // ---------------------------------------------------
        fd_m_saveAs.setHandler {
            // "Save as" asks for a name, prefilled with the current one. A new name is saved
            // directly, while an existing one first needs a rewrite confirmation. The template
            // list is refreshed only when save returns true.
            val dialogContent = TextInputEditText(requireContext())
            dialogContent.setText(fd_model.missionConfig.configName)
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.title_templateName)
                .setView(dialogContent)
                .setPositiveButton(R.string.button_save){ _, _ ->
                    val configName = dialogContent.text.toString()
                    if (!MissionConfig.names.contains(configName)) {
                        if (fd_model.missionConfig.save(configName))
                            fn_updateTemplates()
                    } else MaterialAlertDialogBuilder(requireContext())
                        .setMessage(R.string.message_alreadyExist)
                        .setPositiveButton(R.string.button_rewrite){ _, _ ->
                            if (fd_model.missionConfig.save(configName))
                                fn_updateTemplates()
                        }
                        .setNegativeButton(R.string.button_cancel, null)
                        .show()
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        }

        fd_m_save.setHandler {
            // Overwrites the current template after confirmation, calling save with null instead
            // of a new name. The list is refreshed only on success.
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.question_rewrite)
                .setPositiveButton(R.string.button_rewrite){ _, _ ->
                    if (fd_model.missionConfig.save(null))
                        fn_updateTemplates()
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        }

        fd_m_delete.setHandler {
            // Deletes after confirmation, calling delete with null rather than a name. The list is
            // refreshed only when it returns true.
            MaterialAlertDialogBuilder(requireContext())
                .setMessage(R.string.question_delete)
                .setPositiveButton(R.string.button_delete){ _, _ ->
                    if (fd_model.missionConfig.delete(null))
                        fn_updateTemplates()
                }
                .setNegativeButton(R.string.button_cancel, null)
                .show()
        }

        // ---------------------------------------------------
        fn_updateTemplates()
        // Runs after every widget and handler above exists, because the rebuild uses all of them
        // and attaches them to fd_scrollContent.
        fn_updateWidgets()

        return fd_root
    }

    /**
     * Pairs a label line (channel name and live value) with a two-field float editor for the low
     * and high thresholds. The label gets full width, weight 1 and a top margin of the padding
     * dimension.
     */
    private class Channel(inflater: LayoutInflater, container: ViewGroup?) {
        val texts = TextLineWidget(inflater, container)
        val edits = EditFloat2Widget(inflater, container)

        init {
            val padding = inflater.context.resources.getDimension(R.dimen.padding).toInt()
            texts.root().layoutParams = (LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)).apply {
                weight = 1f
                setMargins(0, padding, 0, 0)
            }
        }

        /**
         * Adds the label first and then the threshold editors, so each channel appears in the form
         * as a label followed by its inputs.
         */
        fun pushTo(layout: LinearLayout) {
            layout.addView(texts.root())
            layout.addView(edits.root())
        }
    }
}
