/*
 * Shows a device's configuration as a list and sends the user's edits to the activity-scoped
 * DataViewModel. Each time the view model's protocol version is emitted, a new DeviceConfigAdapter
 * is built for that version, attached to the list, and given callbacks that forward edits to the
 * view model. Read and write password changes first open a confirmation dialog in which the
 * password must be typed again. Label and advertising settings go straight to the view model. A
 * PasswordHandler is created with the view and released in onDestroy.
 */
package com.evberel.auditor.ui.main.data

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evberel.auditor.App
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentDeviceConfigBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class DeviceConfigFragment : Fragment() {

    companion object {
        fun newInstance(): DeviceConfigFragment {
            return DeviceConfigFragment()
        }
    }

    private lateinit var binding: FragmentDeviceConfigBinding

    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance and
     * its state.
     */
    internal val viewModel: DataViewModel by activityViewModels()
    private lateinit var adapter: DeviceConfigAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding is assigned here and read later inside the protocol version observer, so
        // that observer must not run before onCreateView.
        binding = FragmentDeviceConfigBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.title_device_config))
        return binding.root
    }

    private lateinit var passwordHandler: PasswordHandler

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every emission replaces the adapter and registers every callback again, so the list
        // always reflects the latest protocol version and the previous adapter's callbacks are no
        // longer attached to the list.
        viewModel.protocolVersion.observe(viewLifecycleOwner) { protocolVersion ->
            adapter = DeviceConfigAdapter(protocolVersion)

            binding.deviceConfigList.adapter = adapter

            adapter.setSetReadPasswordCallback {password ->
                val container = TextInputLayout(requireContext(), null, com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox)
                val input = TextInputEditText(requireContext())
                container.addView(input)
                // The starting error decides whether OK works without typing: an empty password
                // begins with no error and is accepted at once, while a non-empty one, such as
                // "abc", begins as a mismatch until the field reads exactly "abc".
                container.error = if (password.isEmpty()) null  else getString(R.string.passwords_don_t_match)
                container.editText?.apply {
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // The limit is measured in encoded bytes, not characters: 64 two-byte
                            // characters make 128 bytes and pass, while 65 make 130 and show the
                            // bad-value hint.
                            if (s != null && s.toString().toByteArray().size > 128) {
                                container.error = App.res.getString(R.string.hint_bad_value)
                            } else {
                                // Below the limit, the error clears only when the typed text
                                // equals the password chosen in the list.
                                container.error = if (s.toString() == password) null else getString(R.string.passwords_don_t_match)
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }

                    })
                }
                // OK sends the password only if the field shows no error; otherwise the dialog
                // closes and nothing is sent. Cancel only closes the dialog.
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.confirm_password))
                    .setView(container)
                    .setPositiveButton(App.res.getString(R.string.ok)) { _, _ ->
                        if (container.error == null) {
                            viewModel.onSetReadPasswordButtonClicked(password)
                        }
                    }
                    .setNegativeButton(App.res.getString(R.string.cancel)) { _, _ ->
                    }
                    .create().show()

            }
            adapter.setSetWritePasswordCallback {password ->
                val container = TextInputLayout(requireContext(), null, com.google.android.material.R.style.Widget_Material3_TextInputEditText_OutlinedBox)

                val input = TextInputEditText(requireContext())
                container.addView(input)
                container.error = if (password.isEmpty()) null  else getString(R.string.passwords_don_t_match)

                container.editText?.apply {
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                            // Here the limit counts characters, so 128 two-byte characters still
                            // pass, unlike the byte count used in the read password dialog.
                            container.error = if (s != null && s.length > 128) {
                                App.res.getString(R.string.hint_bad_value)
                            } else {
                                if (s.toString() == password) null else getString(R.string.passwords_don_t_match)
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {
                        }

                    })
                }
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.confirm_password))
                    .setView(container)
                    .setPositiveButton(App.res.getString(R.string.ok)) { _, _ ->
                        if (container.error == null) {
                            // The value sent is the password chosen in the list, not the
                            // confirmation text; the typed text only clears the error.
                            viewModel.onSetWritePasswordButtonClicked(password)
                        }
                    }
                    .setNegativeButton(App.res.getString(R.string.cancel)) { _, _ ->
                    }
                    .create().show()
            }
            // These settings are sent unchanged, with no confirmation step.
            adapter.setSetUserLabelCallback {
                viewModel.onSetUserLabelButtonClicked(it)
            }
            adapter.setSetDisconnectAdvDurationCallback {
                viewModel.onSetDisconnectAdvDuration(it)
            }
            adapter.setSetAutoAdvPeriodCallback {
                viewModel.onSetAutoAdvPeriod(it)
            }
            adapter.setSetAutoAdvDurationCallback {
                viewModel.onSetAutoAdvDuration(it)
            }

        }
        // Created once per view, outside the observer, so new protocol versions do not create
        // another handler.
        passwordHandler = PasswordHandler(requireContext(), viewModel, viewLifecycleOwner)
    }

    override fun onDestroy() {
        // The handler is released before the fragment's own teardown. It is assigned only in
        // onViewCreated, which may never have run.
        if (::passwordHandler.isInitialized) passwordHandler.callMeAtOnDestroy()
        super.onDestroy()
    }

}
