/*
 * Shows the fixed version string "1.8.0" in a read-only text field of the inflated layout. It logs
 * that string, and whether the field has an edit text, when the view is created, and it logs the
 * field's current text when the fragment pauses.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentVersionBinding
import timber.log.Timber

class VersionFragment : Fragment() {
    private lateinit var binding: FragmentVersionBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVersionBinding.inflate(inflater, container, false)
        return binding.root
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.w("1.8.0")
        Timber.w((binding.version.editText == null).toString())
        // Making the field non-focusable stops the user from editing the displayed version.
        binding.version.editText?.setFocusable(View.NOT_FOCUSABLE)
        binding.version.hint = getString(R.string.title_version)
        binding.version.editText?.setText("1.8.0")
    }

    override fun onPause() {
        super.onPause()
        // The `!!` means this throws if the layout's field has no edit text, the case logged in
        // onViewCreated.
        Timber.e(binding.version.editText!!.text.toString())
    }
}
