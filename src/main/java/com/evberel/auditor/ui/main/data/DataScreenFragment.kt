/*
 * Shows a swipe-to-refresh list of device characteristics, backed by a DataViewModel shared with
 * the host activity. The device, mission, sensors and config LiveData each push their charList
 * into one adapter. readingChars drives the spinner, and a swipe asks the view model to read
 * everything again. Observers follow the view lifecycle, and the adapter's sensor info is cleared
 * when the view is torn down.
 */
package com.evberel.auditor.ui.main.data

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.R
import com.evberel.auditor.Repo
import com.evberel.auditor.databinding.FragmentDataScreenBinding

class DataScreenFragment : Fragment() {

    companion object {
        fun newInstance() = DataScreenFragment()
    }

    /**
     * Scoped to the activity, so data already read survives this fragment being recreated and is
     * shared with the activity's other fragments.
     */
    private val viewModel: DataViewModel by activityViewModels()
    private lateinit var binding: FragmentDataScreenBinding
    private lateinit var adapter: DataScreenItemAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDataScreenBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.title_data_screen))

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built in onViewCreated, so each rebuilt view gets a fresh adapter seeded from allChars
        // before any observer delivers an update.
        adapter = DataScreenItemAdapter(viewModel.allChars)
        binding.charList.adapter = adapter

        viewModel.deviceInfo.observe(viewLifecycleOwner) { info ->
            adapter.updateCharList(info.charList)
        }

        viewModel.missionInfo.observe(viewLifecycleOwner) { info ->
            adapter.updateCharList(info.charList)
        }

        viewModel.sensorsInfo.observe(viewLifecycleOwner) { info ->
            adapter.updateCharList(info.charList)
        }

        viewModel.deviceConfig.observe(viewLifecycleOwner) { config ->
            adapter.updateCharList(config.charList)
        }

        viewModel.readingChars.observe(viewLifecycleOwner) { state ->
            binding.refresh.isRefreshing = state
        }

        binding.refresh.setOnRefreshListener {
            viewModel.requestAllData()
        }

        viewModel.passwordCanceled.observe(viewLifecycleOwner) { canceled ->
            if (canceled == true) {
                findNavController().navigate(DataScreenFragmentDirections.actionLeaveDataActivity())
            }
        }

        // Non-expert users get the simplified screen instead
        if (!Repo.isExpert()) {
            findNavController().navigate(DataScreenFragmentDirections.actionDataScreenFragmentToSimpleFragment())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // By this point onViewCreated has always run, so the lateinit adapter is set.
        adapter.clearSensorInfo()
    }
}
