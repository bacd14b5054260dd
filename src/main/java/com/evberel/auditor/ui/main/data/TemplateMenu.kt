/*
 * Supplies a template menu for a screen whose adapter is a DeviceConfigAdapter or a
 * NewMissionAdapter. The adapter's runtime type decides two things: whether template names come
 * from newDeviceTemplateList or from templateList, and which view-model add, change or delete
 * method runs. Choosing a menu item opens a dialog. The dialog's OK button calls a private helper,
 * which reads the adapter's current values and hands them to the view model. When the view model
 * returns a non-null string, that string is shown in a message dialog.
 */
package com.evberel.auditor.ui.main.data

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.RecyclerView
import com.evberel.auditor.R
import com.evberel.auditor.ui.main.data.version1.NewMissionConfig
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class TemplateMenu(
    private val context: Context,
    private val viewModel: DataViewModel,
    private val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>
) : MenuProvider {
    /**
     * Adds the items defined in R.menu.template_menu to the host's menu.
     */
    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.template_menu, menu)
    }

    /**
     * Returns true for the three handled item ids, which marks the selection as consumed. Any
     * other item returns false, so the host can handle it.
     */
    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.createTemplateFrom -> {
                // The TextInputLayout only provides a context for the edit text. The dialog shows
                // the bare TextInputEditText.
                val inputLayout = TextInputLayout(context)
                val input = TextInputEditText(inputLayout.context)
                // The typed text is read only when OK is pressed. An empty name is passed on to
                // createTemplateFrom unchanged.
                MaterialAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.menu_enter_name))
                    .setView(input)
                    .setPositiveButton("OK") { _, _ ->
                        createTemplateFrom(input.text.toString())
                    }
                    .setNegativeButton("Cancel") { _, _ -> }
                    .show()
                true
            }
            R.id.updateTemplateFrom -> {
                // Collects the names of stored templates that match the adapter type, skipping any
                // entry whose menuName equals the empty_template_name string. For example, entries
                // named "A" and empty_template_name give ["A"]. The !! makes this throw if the
                // list's value is still null.
                var names = arrayOf<String>()
                if (adapter is DeviceConfigAdapter) {
                    for (config in viewModel.newDeviceTemplateList.value!!) {
                        if (config.menuName != context.getString(R.string.empty_template_name)) {
                            names += config.menuName
                        }
                    }
                } else if (adapter is NewMissionAdapter) {
                    for (config in viewModel.templateList.value!!) {
                        if (config.menuName != context.getString(R.string.empty_template_name)) {
                            names += config.menuName
                        }
                    }
                }
                // If no named templates exist, an error dialog is shown instead of the picker, and
                // the item still counts as handled.
                if (names.isEmpty()) {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(context.getString(R.string.dialog_error_title))
                        .setMessage(context.getString(R.string.dialog_no_templates))
                        .show()
                    return true
                }
                // pickedName starts as names[0] to match the preselected index 0 in
                // setSingleChoiceItems, so pressing OK without tapping a row updates the first
                // template. Each tap overwrites pickedName, and the OK lambda reads it only when
                // pressed.
                var pickedName = names[0]
                MaterialAlertDialogBuilder(context)
                    .setTitle(context.getString(R.string.menu_select_template_title))
                    .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                        updateTemplateFrom(pickedName)
                    }
                    .setNegativeButton(context.getString(R.string.cancel)) { _, _ -> }
                    .setSingleChoiceItems(names, 0) { _, which ->
                        pickedName = names[which]
                    }
                    .show()
                true
            }
            R.id.deleteTemplate -> {
                // Uses the same name collection as the update branch, except that any adapter that
                // is not a DeviceConfigAdapter reads templateList.
                var names = arrayOf<String>()
                if (adapter is DeviceConfigAdapter) {
                    for (config in viewModel.newDeviceTemplateList.value!!) {
                        if (config.menuName != context.getString(R.string.empty_template_name)) {
                            names += config.menuName
                        }
                    }
                } else {
                    for (config in viewModel.templateList.value!!) {
                        if (config.menuName != context.getString(R.string.empty_template_name)) {
                            names += config.menuName
                        }
                    }
                }
                if (names.isEmpty()) {
                    MaterialAlertDialogBuilder(context)
                        .setTitle(context.getString(R.string.dialog_error_title))
                        .setMessage(context.getString(R.string.dialog_no_templates))
                        .show()
                    return true
                }
                // Works like the update picker: pickedName defaults to names[0] and follows the
                // tapped row until OK calls deleteTemplate.
                var pickedName = names[0]
                MaterialAlertDialogBuilder(context)
                    .setTitle(context.getString(R.string.menu_select_delete_template))
                    .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                        deleteTemplate(pickedName)
                    }
                    .setNegativeButton(context.getString(R.string.cancel)) { _, _ -> }
                    .setSingleChoiceItems(names, 0) { _, which ->
                        pickedName = names[which]
                    }
                    .show()
                true
            }
            else -> false
        }
    }

    /**
     * For a DeviceConfigAdapter, the name goes into getValues along with true. For a
     * NewMissionAdapter, the name is passed separately to addMissionConfig. If getValues returns
     * null, a mission_incomplete dialog is shown and the method returns before the view model is
     * touched.
     */
    private fun createTemplateFrom(name: String) {
        if (adapter is DeviceConfigAdapter) {
            val newDeviceConfig = adapter.getValues(name, true) ?: run {
                MaterialAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.mission_incomplete))
                    .show()
                return
            }
            // A non-null string returned by the view model is shown to the user in a dialog. A
            // null return shows nothing.
            viewModel.addDeviceConfig(newDeviceConfig)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        } else if (adapter is NewMissionAdapter) {
            val newMissionConfig = adapter.getValues() ?: run {
                MaterialAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.mission_incomplete))
                    .show()
                return
            }
            viewModel.addMissionConfig(newMissionConfig, name)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        }
    }

    /**
     * Replaces the picked template with the adapter's current values. Incomplete values are
     * handled exactly as in createTemplateFrom.
     */
    private fun updateTemplateFrom(name: String) {
        if (adapter is DeviceConfigAdapter) {
            val newDeviceConfig = adapter.getValues(name, true) ?: run {
                MaterialAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.mission_incomplete))
                    .show()
                return
            }
            viewModel.changeDeviceConfig(newDeviceConfig)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        } else if (adapter is NewMissionAdapter) {
            // The apply block runs only on a non-null result and stamps the picked name into
            // menuName before the config reaches changeMissionConfig. The elvis branch handles a
            // null result.
            val newMissionConfig = adapter.getValues()?.apply { menuName = name } ?: run {
                MaterialAlertDialogBuilder(context)
                    .setMessage(context.getString(R.string.mission_incomplete))
                    .show()
                return
            }
            viewModel.changeMissionConfig(newMissionConfig)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        }
    }

    /**
     * Deletion needs only the name, not adapter values. An adapter of neither type does nothing
     * here.
     */
    private fun deleteTemplate(name: String) {
        if (adapter is DeviceConfigAdapter) {
            viewModel.deleteDeviceConfig(name)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        } else if (adapter is NewMissionAdapter) {
            viewModel.deleteMissionConfig(name)?.let {
                MaterialAlertDialogBuilder(context)
                    .setMessage(it)
                    .show()
            }
        }
    }
}
