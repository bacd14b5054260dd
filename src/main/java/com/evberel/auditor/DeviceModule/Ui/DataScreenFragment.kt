/*
 * Shows device characteristics from the activity-scoped DataViewModel in a pull-to-refresh list.
 * Device info, mission info and device config each replace the adapter's list when they emit, and
 * a pull triggers a device read. If the logger load is not finished, the screen immediately
 * navigates to another fragment.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.databinding.FragmentDataScreenBinding

class DataScreenFragment : Fragment() {

    /**
     * Activity-scoped, so the fragment shares this instance and its flags with the host activity's
     * other fragments.
     */
    private val viewModel: DataViewModel by activityViewModels()

    private lateinit var binding: FragmentDataScreenBinding

    private lateinit var adapter: DataScreenItemAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentDataScreenBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Seeded with all chars so the list has content before any observer fires.
        adapter = DataScreenItemAdapter(viewModel.getAllChars())
        binding.charList.adapter = adapter

        viewModel.deviceInfo.observe(viewLifecycleOwner) {
            adapter.updateCharList(it.charList)
        }

        viewModel.missionInfo.observe(viewLifecycleOwner) {
            adapter.updateCharList(it.charList)
        }

        viewModel.deviceConfig.observe(viewLifecycleOwner) {
            adapter.updateCharList(it.charList)
        }

        viewModel.messages.readDevice.observe(viewLifecycleOwner) {
            // The spinner follows the readingChars flag; the emitted value is ignored.
            binding.refresh.isRefreshing = viewModel.flags.readingChars
        }

        binding.refresh.setOnRefreshListener {
            viewModel.readDevice()
        }

        if (!viewModel.flags.loggerLoadDone){
            val action = DataScreenFragmentDirections.actionDataScreenFragmentToSimpleFragment()
            findNavController().navigate(action)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is rebuilt in onViewCreated, so its sensor info is cleared here.
        adapter.clearSensorInfo()
    }
}
