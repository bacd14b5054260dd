/*
 * Shows a fixed version string in a read-only text field and sets the action bar title. The view
 * binding is created in onCreateView and used by the later lifecycle callbacks.
 */
package com.evberel.auditor.ui.main.data

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentVersionBinding
import timber.log.Timber

class VersionFragment : Fragment() {

    companion object {
        fun newInstance() = VersionFragment()
    }

    private lateinit var binding: FragmentVersionBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentVersionBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.title = getString(R.string.title_version)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logs the version, and whether the field layout has an edit text, at warning level.
        Timber.w("1.7.8")
        Timber.w((binding.version.editText == null).toString())
        // Not focusable, so the field only displays the version and takes no keyboard input.
        binding.version.editText?.isFocusable = false
        binding.version.hint = getString(R.string.title_version)
        binding.version.editText?.setText("1.7.8")
    }

    override fun onPause() {
        super.onPause()
        // Logs the field's current text at error level each time the fragment pauses.
        Timber.e(binding.version.editText!!.text.toString())
    }
}
