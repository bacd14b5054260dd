/*
 * Lists the device's settable infos and configs and shows a dialog with the answer to the last
 * configuration message. onCreateView inflates the binding. onViewCreated then builds the adapter
 * and subscribes to three LiveData streams of the activity-scoped DataViewModel. The answer stream
 * is reset to null after each dialog.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentDeviceConfigBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DeviceConfigFragment : Fragment()
{
 private lateinit var binding : FragmentDeviceConfigBinding
 private lateinit var adapter : DeviceConfigAdapter
 /**
  * Scoped to the activity, so this fragment shares one instance with any other fragment that uses
  * activityViewModels.
  */
 private val  viewModel    : DataViewModel by activityViewModels()


 override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState : Bundle?) : View?
 {
  binding = FragmentDeviceConfigBinding.inflate(inflater, container, false)
  return binding.root
 }


 override fun onViewCreated(view: View, savedInstanceState: Bundle?)
 {
  super.onViewCreated(view, savedInstanceState)

  // The adapter needs the binding from onCreateView, so it is built here rather than at
  // construction.
  adapter = DeviceConfigAdapter(viewModel, binding.deviceConfigList)
  binding.deviceConfigList.adapter = adapter

  // Subscribe to messages from the device:
  viewModel.deviceInfo.observe(viewLifecycleOwner) { adapter.update(it) }      // Updates the settable Infos
  viewModel.deviceConfig.observe(viewLifecycleOwner) { adapter.update(it) }    // Updates settable Configs
  viewModel.messages.newDeviceConfig.observe(viewLifecycleOwner) {             // Shows the answer of the last message
   // Null comes back when the value is reset below, so skipping it stops a second, empty dialog.
   if(it == null)
   {
    return@observe
   }
   // Clear the message after handling it:
   viewModel.messages.newDeviceConfig.postValue(null)
   // An empty answer means success: for example "" shows the info title, the settingsDone text and
   // OK, while "timeout" shows the error title, "timeout" and Close.
   MaterialAlertDialogBuilder(requireContext())
      .setTitle(if (it.isEmpty()) R.string.title_info else R.string.title_error)
      .setMessage(if (it.isEmpty()) getString(R.string.message_settingsDone) else it)
      .setNegativeButton(if (it.isEmpty()) R.string.button_ok else R.string.button_close, null)
      .show()
  }
 }
}
