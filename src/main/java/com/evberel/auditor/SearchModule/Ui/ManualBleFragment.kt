/*
 * Shows the devices held in the view model's deviceList and opens the next screen for the one that
 * is chosen. On each start it checks that Bluetooth is on, asks the user to enable it if not, and
 * calls onMacScreenOpen once it is on; onStop calls onMacScreenClose. Every change to deviceList
 * is copied into ManualBleAdapter, while a timer task made for each view prunes stale entries once
 * a second. Tapping a row, or a non-null foundDevice, navigates on with the device, both CRC bytes
 * and the serial.
 */
package com.evberel.auditor.SearchModule.Ui

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.evberel.auditor.onItemClick
import com.evberel.auditor.SearchModule.MainBleViewModel
import com.evberel.auditor.databinding.FragmentManualBleBinding

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Timer
import java.util.TimerTask

class ManualBleFragment : Fragment() {
    private val viewModel by activityViewModels<MainBleViewModel>()
    private lateinit var binding: FragmentManualBleBinding
    private lateinit var adapter: ManualBleAdapter

    private val timer = Timer(true) // daemon thread
    /**
     * A cancelled TimerTask cannot be scheduled again, so each onViewCreated makes a new one for
     * the shared timer.
     */
    private lateinit var customTimerTask: CustomTimer // one for each view
    private val timerPeriodMs = 1000L // trigger customTimerTask every second

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private val startBluetooth =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                viewModel.onMacScreenOpen()
            } else {
                // If the user refuses to enable Bluetooth, the screen is left.
                findNavController().navigateUp()

            }
        }

    companion object {
        fun newInstance() = ManualBleFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentManualBleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Requires deviceList to already hold a list; a null value throws here.
        adapter = ManualBleAdapter(viewModel.deviceList.value!!)
        binding.macList.onItemClick { _, bingingAdapterPosition, _ ->
            viewModel.onMacSelected()
            val me = adapter.values[bingingAdapterPosition]
            // toUByte().toInt() keeps the low 8 bits as 0..255, so a CRC of -1 is passed as 255.
            findNavController().navigate(
                ManualBleFragmentDirections.actionMacSelected(
                    me.device,
                    me.readCrc.toUByte().toInt(),
                    me.writeCrc.toUByte().toInt(),
                    me.deviceSerial.toLong()
                )
            )
        }
        binding.macList.adapter = adapter
        viewModel.deviceList.observe(viewLifecycleOwner) {
            adapter.values = it
        }
        viewModel.foundDevice.observe(viewLifecycleOwner) { me ->
            if (me == null) return@observe

            // Cleared before navigating because LiveData hands its last value to a new observer,
            // and returning to this screen would otherwise navigate again with the same device.
            viewModel.foundDevice.value = null
            findNavController().navigate(
                ManualBleFragmentDirections.actionManualNfcReceived(
                    me.device,
                    me.readCrc.toUByte().toInt(),
                    me.writeCrc.toUByte().toInt(),
                    me.deviceSerial.toLong()
                )
            )
        }
        // The first pass runs at once, then once every second until the view is destroyed.
        customTimerTask = CustomTimer()
        timer.scheduleAtFixedRate(customTimerTask, 0, timerPeriodMs)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only this view's task stops; the timer lives on for the next view.
        customTimerTask.cancel()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the timer thread; nothing can be scheduled on it afterwards.
        timer.cancel()
    }

    private fun isBluetoothAvailable(): Boolean {
        val bluetoothManager =
            context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bleAdapter = bluetoothManager.adapter
        // A missing adapter counts as unavailable, as does one that is enabled but not yet in
        // STATE_ON.
        return bleAdapter?.isEnabled == true && bleAdapter.state == BluetoothAdapter.STATE_ON
    }

    override fun onStart() {
        super.onStart()
        if (!isBluetoothAvailable()) {
            startBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        } else {
            viewModel.onMacScreenOpen()
        }
    }

    override fun onStop() {
        super.onStop()
        viewModel.onMacScreenClose()
    }

    // Drops devices that have not been seen for 3 seconds or more
    private inner class CustomTimer : TimerTask() {
        override fun run() {
            // run executes on the timer thread; the list is read and set on the main thread, as the
            // scan results read it, so a device they have just posted is not overwritten.
            activity?.runOnUiThread {
                val currentList = viewModel.deviceList.value!!
                val validList = mutableListOf<MainBleViewModel.ScannedDevice>()
                val currentTimestamp = LocalDateTime.now()
                currentList.forEach {
                    // until truncates to whole seconds, so a device last seen 2.9 s ago gives 2
                    // and is kept, while one seen 3.0 s ago gives 3 and is dropped.
                    if (it.lastOnline.until(currentTimestamp, ChronoUnit.SECONDS) < 3) {
                        validList.add(it)
                    }
                }
                // Set on every tick even when nothing was dropped; the adapter's setter ignores a
                // list with the same devices.
                viewModel.deviceList.value = validList
            }
        }
    }

}
