/*
 * Builds the screen where a mission is configured and started, using the activity-scoped view
 * model as the single source of data. onViewCreated subscribes to its LiveData values. The
 * protocolVersion observer creates the list adapter, its date-time picker callback and the
 * TemplateMenu. The channelNum, template-text and correctedMissionInfo handlers all call that
 * adapter, so protocolVersion must emit before them. A start goes from the adapter's button
 * callback through setMissionConfig and onStartMission, and navigation happens when missionStarted
 * becomes an empty string.
 */
package com.evberel.auditor.ui.main.data

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.MenuHost
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentNewMissionBinding
import com.evberel.auditor.ui.main.data.version1.NewMissionConfig
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import timber.log.Timber

class NewMissionFragment : Fragment() {
    companion object {
        fun newInstance() = NewMissionFragment()
    }

    /**
     * Scoped to the activity, so the same instance and its LiveData values are shared with other
     * fragments and outlive this fragment's view.
     */
    private val viewModel: DataViewModel by activityViewModels()
    /**
     * Replaced on every protocolVersion emission; reading it before the first one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: NewMissionAdapter
    private lateinit var binding: FragmentNewMissionBinding
    /**
     * Assigned at the end of onViewCreated and used again in onDestroy.
     */
    private lateinit var passwordHandler:PasswordHandler
    /**
     * Keeps the last installed TemplateMenu so it can be removed before a menu for a new adapter
     * is added.
     */
    private var menuProvider: TemplateMenu? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root itself.
        binding = FragmentNewMissionBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.title =
            getString(R.string.title_new_mission)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /** Подписываемся на версию протокола */
        viewModel.protocolVersion.observe(viewLifecycleOwner) { protocolVersion ->
            adapter = NewMissionAdapter(protocolVersion)
            // Opens a date picker, then a time picker on confirmation, and hands the combined
            // result to the current adapter.
            adapter.setDateTimeCallback {
                // The preset selection is today at midnight UTC, in milliseconds.
                val datePicker =
                    MaterialDatePicker.Builder.datePicker()
                        .setTitleText(getString(R.string.dialog_title_pick_date))
                        .setSelection(MaterialDatePicker.todayInUtcMilliseconds())
                        .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                        .build()

                datePicker.addOnPositiveButtonClickListener {
                    // Hour and minute start at the current local time; each is read by its own
                    // now() call.
                    val timePicker = MaterialTimePicker.Builder()
                        .setTimeFormat(TimeFormat.CLOCK_24H)
                        .setHour(LocalDateTime.now().hour)
                        .setMinute(LocalDateTime.now().minute)
                        .setTitleText(getString(R.string.dialog_title_pick_time))
                        .build()

                    timePicker.addOnPositiveButtonClickListener {
                        // Дата из пикера приходит в миллисекундах (полночь UTC); переводим в секунды,
                        // добавляем выбранное время и трактуем результат в системном часовом поясе
                        val initMs = datePicker.selection!! / 1000
                        // Example: a selection of 86,400,000 ms gives 86,400 s, and picking 13:30
                        // adds 46,800 + 1,800, giving 135,000 s, which is 1970-01-02T13:30 read
                        // with a zero offset, so no shift is applied.
                        val ins = LocalDateTime.ofEpochSecond(
                            initMs + (timePicker.hour * 3600) + (timePicker.minute * 60),
                            0, ZoneOffset.UTC
                        )

                        // The picked wall-clock time is kept and the system offset in force at it
                        // is attached, so the instant is not shifted by the zone.
                        val offset = ZoneOffset.systemDefault().rules.getOffset(ins)
                        val offdt = OffsetDateTime.of(ins, offset)
                        adapter.acceptDateTimeResult(offdt)
                    }
                    // Both pickers are shown on the activity's fragment manager, not on this
                    // fragment's child manager.
                    timePicker.show(requireActivity().supportFragmentManager, "tag2")
                }
                datePicker.show(requireActivity().supportFragmentManager, "tag")
            }
            // Each new adapter replaces the list's previous one, so earlier entries shown in the
            // list are not carried over.
            binding.newMissionList.adapter = adapter

            /** Создаём и подключаем меню; the menu of an earlier adapter goes first */
            menuProvider?.let { (requireActivity() as MenuHost).removeMenuProvider(it) }
            (requireActivity() as MenuHost).addMenuProvider(
                TemplateMenu(
                    requireContext(),
                    viewModel,
                    adapter
                ).also { menuProvider = it }, viewLifecycleOwner, Lifecycle.State.RESUMED
            )
        }


        /** Подписываемся на текущий канал датчика */
        viewModel.channelNum.observe(viewLifecycleOwner) {

            // sensorsInfo must be set before channelNum; otherwise the change is logged and
            // ignored.
            if (viewModel.sensorsInfo.value == null) {
                Timber.e("sensorsInfo was not inited for some reason; aborting channelNum handling")
                return@observe
            }

                adapter.setChannelNum(
                    it,
                    viewModel.sensorsInfo.value!!.sensorTypes
                )
                // The callback is set again on every channelNum change, on the adapter current at
                // that moment.
                adapter.setButtonCallback {
                    val values = adapter.values
                    // A null values is treated as invalid input, and only the generic error dialog
                    // is shown.
                    if (values != null) {
                        // Проверим, что все резисты введены не неправильно, и поменяем их местами, если надо
                        values.sensorsInfo = values.sensorsInfo.map {
                            // Each pair is ordered larger first, for example (100, 2000) becomes
                            // (2000, 100); an equal pair stays as it is.
                            if (it.first < it.second) Pair(it.second, it.first) else it
                        }.toMutableList()
                        viewModel.setMissionConfig(values)
                        // A non-null result is an error message and is shown as a dialog.
                        val error = viewModel.onStartMission()
                        if (error != null) MaterialAlertDialogBuilder(requireContext())
                            .setTitle(getString(R.string.dialog_error_title)).setMessage(error)
                            .show()
                    } else MaterialAlertDialogBuilder(requireContext())
                        .setTitle(getString(R.string.dialog_error_title))
                        .setMessage(getString(R.string.mission_start_incorrect_value)).show()
                }
        }

        // If the field's editText is not an AutoCompleteTextView, the template watcher and the
        // dropdown list are not set up.
        val autoComplete = binding.templateMenu.editText as? AutoCompleteTextView
        autoComplete?.let {
            it.addTextChangedListener(object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Throws if the text changes before templateList has a value.
                    val list = viewModel.templateList.value
                        ?: throw Exception("templateList is not initialised")
                    var isFound = false
                    // Every template whose toString() equals the text is applied in turn, so with
                    // duplicate names the last one is both applied and selected.
                    for (elem in list) {
                        if (elem.toString() == s.toString()) {
                            adapter.applyTemplate(elem)
                            viewModel.changeSelection(elem)
                            isFound = true
                        }
                    }
                    if (!isFound)
                        Timber.e("Failed to find template called $s")
                }


            })
        }

        /**  Подписываемся на список шаблонов */
        viewModel.templateList.observe(viewLifecycleOwner) { list ->
            Timber.d("Got ${list.size} configs")
            // This local adapter shadows the fragment's list adapter and only feeds the dropdown.
            val adapter = ArrayAdapter(requireContext(), R.layout.list_item, list)
            autoComplete?.setAdapter(adapter)
            // Выбранным считается последний шаблон с флагом selected
            val selectedElem = list.fold(initial = null as NewMissionConfig?) { acc, config ->
                if (config.selected) config else acc
            }
                ?: throw Exception("No selected template found")
            // filter=false keeps the dropdown from filtering, but the TextWatcher still fires and
            // applies this template to the list adapter. For flags [true, false, true], the fold
            // picks the third entry.
            autoComplete?.setText(selectedElem.menuName, false)
        }

        /**  Подписываемся на изменение конфигурации */
        viewModel.correctedMissionInfo.observe(viewLifecycleOwner) { newConfig ->
            val (oldValue, newValue, comment) = adapter.compareMissionInfo(newConfig)
            // "none" marks a comparison with no difference, so no dialog is shown.
            if (oldValue == "none") {
                Timber.e("Empty comparison")
                return@observe
            }
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.mission_new_value_title))
                .setMessage(
                    getString(
                        R.string.mission_new_value_string,
                        oldValue, newValue, comment
                    )
                )
                .show()
        }

        /**  Подписываемся на старт миссии */
        viewModel.missionStarted.observe(viewLifecycleOwner) {
            // An empty string means the start succeeded, "ok" means it was already handled, and
            // any other text is an error message.
            if (it == "") {
                // postValue delivers later on the main thread, so this observer runs once more
                // with "ok" and then does nothing.
                viewModel.missionStarted.postValue("ok")
                findNavController().navigate(
                    NewMissionFragmentDirections.actionMissionStarted()
                )
            } else if (it != "ok") {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.dialog_error_title))
                    .setMessage(it).show()
            }
        }

        /**  Создаём обработчик пароля */
        passwordHandler = PasswordHandler(requireContext(), viewModel, viewLifecycleOwner)
    }

    override fun onDestroy() {
        // The handler's hook runs before the fragment's own teardown in super.onDestroy().
        passwordHandler.callMeAtOnDestroy()
        super.onDestroy()
    }

}
