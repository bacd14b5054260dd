/*
 * Start screen of the search flow. Its button follows the manual-enable action. A device result
 * from the shared view model navigates on at once, passing the device, both CRC values and the
 * serial.
 */
package com.evberel.auditor.SearchModule.Ui

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController

import com.evberel.auditor.R
import com.evberel.auditor.SearchModule.MainBleViewModel

class MainFragment : Fragment(R.layout.fragment_main) {
    /**
     * The model is scoped to the activity, so other screens of the same activity share it and its
     * foundDevice value.
     */
    private val viewModel by activityViewModels<MainBleViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ViewCompat.requireViewById<Button>(view, R.id.button).setOnClickListener {
            findNavController().navigate(MainFragmentDirections.actionManualEnable())
        }
        // An NFC tag's scan posts the device here; it is cleared so that it navigates once.
        viewModel.foundDevice.observe(viewLifecycleOwner) { me ->
            if (me == null) return@observe

            viewModel.foundDevice.value = null
            findNavController().navigate(
                MainFragmentDirections.actionNfcReceived(
                    me.device,
                    me.readCrc.toUByte().toInt(),
                    me.writeCrc.toUByte().toInt(),
                    me.deviceSerial.toLong()
                )
            )
        }
    }
}
