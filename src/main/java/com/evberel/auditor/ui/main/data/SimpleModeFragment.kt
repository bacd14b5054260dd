/*
 * Shows the simple-mode report screen: the user generates a PDF report through the activity-scoped
 * DataViewModel, then opens, saves or emails the resulting file. The reportSelected LiveData
 * drives the layout; each emission switches between an inactive state (progress, restart and
 * advanced buttons) and an active state (check mark and action buttons), depending on whether the
 * matching report file is set. Saving goes through a create-document picker, whose result callback
 * copies the file's bytes into the chosen URI. setActive publishes this fragment's back handler to
 * Repo, and the view-scoped back callback returns the screen to the inactive layout.
 */
package com.evberel.auditor.ui.main.data

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.R
import com.evberel.auditor.Repo
import com.evberel.auditor.databinding.FragmentSimpleBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import timber.log.Timber

class SimpleModeFragment : Fragment() {

    private lateinit var binding: FragmentSimpleBinding
    private val viewModel: DataViewModel by activityViewModels()
    /**
     * Built in onCreateView with the view lifecycle and released in onDestroyView, so it lives
     * exactly as long as the view; touching it earlier throws because it is lateinit.
     */
    private lateinit var passwordHandler: PasswordHandler



    // Copies the selected report into the document chosen by the user
    private val saveFileContract: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The picker returns the created document's URI in the result intent; both are assumed
            // present when the result is OK.
            val uri = result.data!!.data!!
            // Same mapping as the share button; any value other than csv, pdf or trl throws.
            val file = when (viewModel.reportSelected.value!!) {
                "csv" -> viewModel.csvReport.value!!
                "pdf" -> viewModel.pdfReport.value!!
                "trl" -> viewModel.trlReport.value!!
                else -> throw Exception("Bad reportSelected value")
            }
            val outputStream = requireContext().contentResolver.openOutputStream(uri)
            // use closes the stream after writing. The whole report is read into memory and
            // written in one call.
            outputStream!!.use { it.write(file.readBytes()) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment returns the root and the framework attaches
        // it.
        binding = FragmentSimpleBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.title =
            getString(R.string.title_main)

        passwordHandler = PasswordHandler(
            requireContext(),
            viewModel,
            viewLifecycleOwner
        )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // LiveData calls this once with the current value on subscribe and again on every set. The
        // report LiveData are only read, not observed, so the layout updates only when
        // reportSelected emits.
        viewModel.reportSelected.observe(viewLifecycleOwner) {
            when (it) {
                "csv" -> if (viewModel.csvReport.value == null) {
                    setInactive()
                }  else {
                    setActive()
                }
                "pdf" -> if (viewModel.pdfReport.value == null) {
                    setInactive()
                } else {
                    setActive()
                }
                "trl" -> if (viewModel.trlReport.value == null) {
                    setInactive()
                }  else {
                    setActive()
                }
                else -> { Timber.e("Unrecognised reportSelected $it") }
            }

            // reportError is three-state: null means nothing pending, true shows the dialog, and
            // false is cleared silently.
            if (viewModel.reportError.value != null) {
                if (viewModel.reportError.value!!) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(getString(R.string.dialog_error_title))
                        .setMessage(getString(R.string.dialog_report_download_error))
                        .show()
                }

                // Resetting to null makes the dialog appear once per error instead of on every
                // later reportSelected emission.
                viewModel.reportError.value = null
            }
        }

        binding.simpleGenerateButton.setOnClickListener {
            // Setting pdf here runs the observer above at once, so the layout first reflects
            // whether a PDF already exists before generation begins.
            viewModel.reportSelected.value = "pdf"

            // While a download is running, no new request is made and error stays null, so the
            // progress layout below is still shown. Otherwise the view model returns an error
            // message or null.
            val error = if (!viewModel.reportDownloading) {
                viewModel.onGenerateReportButtonClicked()
            } else {
                null
            }

            // On error the layout is left unchanged and only the dialog appears.
            if (error != null) {
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.dialog_error_title))
                    .setMessage(error)
                    .show()
            } else {
                binding.simpleRestartButton.visibility = View.INVISIBLE
                binding.simpleToAdvancedButton.visibility = View.GONE
                binding.reportsProgressIndicator.visibility = View.VISIBLE
                binding.greenCheck.visibility = View.GONE
            }
        }

        binding.openButton.setOnClickListener {
            // Only pdf and csv can be opened in a viewer; trl or anything else is just logged.
            when (viewModel.reportSelected.value!!) {
                "pdf" -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        FileProvider.getUriForFile(requireContext(), requireContext().packageName, viewModel.pdfReport.value!!),
                        "application/pdf"
                    )
                    // The FileProvider URI uses the package name as authority, and this flag lets
                    // the receiving viewer read it.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                }
                "csv" -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        FileProvider.getUriForFile(requireContext(), requireContext().packageName, viewModel.csvReport.value!!),
                        "text/csv"
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                }
                else -> Timber.e("Incorrect reportSelected value ${viewModel.reportSelected.value}")
            }
        }
        binding.saveButton.setOnClickListener {
            // The selected type becomes both the MIME type and the file extension in saveReport.
            saveReport(viewModel.reportSelected.value!!)
        }
        binding.shareButton.setOnClickListener {
            val file = when (viewModel.reportSelected.value!!) {
                "csv" -> viewModel.csvReport.value!!
                "pdf" -> viewModel.pdfReport.value!!
                "trl" -> viewModel.trlReport.value!!
                else -> throw Exception("Bad reportSelected value")
            }
            sendEmail(viewModel.email, file)
        }
        binding.simpleToAdvancedButton.setOnClickListener {
            // Leaving simple mode is refused during a download. Otherwise Repo.expert is set and
            // preventBack is cleared so that navigating up is not blocked.
            if (viewModel.reportDownloading) {
                Toast.makeText(requireContext(), "Report download is in progress", Toast.LENGTH_SHORT).show()
            } else {
                Repo.expert = true
                Repo.preventBack = false
                findNavController().navigateUp()
            }
        }

        binding.simpleRestartButton.setOnClickListener {
            // restartMission returns an error message or null; on success the title and the
            // message both use the same success string.
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(getString(R.string.restart_mission_confirmation))
                .setPositiveButton(getString(R.string.yes)) { _, _ ->
                    val errormessage = viewModel.restartMission()

                    if (errormessage != null) {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(getString(R.string.dialog_error_title))
                            .setMessage(errormessage)
                            .show()
                    } else {
                        MaterialAlertDialogBuilder(requireContext())
                            .setTitle(getString(R.string.success))
                            .setMessage(getString(R.string.success))
                            .show()
                    }
                }
                .setNegativeButton(getString(R.string.no)) { _, _ ->
                }
                .show()
        }

        // Tied to viewLifecycleOwner, so it is removed with the view. While registered, it
        // consumes back presses and only resets the layout instead of navigating back.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            Timber.e("back")
            setInactive()
        }
    }

    private fun sendEmail(emailTo: String, file: File) {
        // The file is exposed as a content URI through the same package-name authority used by the
        // open button.
        val uri: Uri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName,
            file
        )

        val emailIntent = Intent(Intent.ACTION_SEND)
        // message/rfc822 limits the targets to email apps, and EXTRA_EMAIL expects an array even
        // for one recipient.
        emailIntent.type = "message/rfc822"
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report))
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)

        startActivity(emailIntent)
    }

    private fun saveReport(extension: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // The MIME type tells the document picker what kind of file to create; trl files get a
        // generic binary type.
        intent.type = when (extension) {
            "csv" -> "text/csv"
            "pdf" -> "application/pdf"
            "trl" -> "application/octet-stream"
            else -> ""
        }

        // Dots replace colons in the time so the name stays valid on file systems that reject
        // colons.
        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH.mm")
        val currentTime = LocalDateTime.now().format(formatter).toString()

        // Suggested name is the formatted time, an underscore, the device serial, a dot and the
        // extension. deviceInfo must already be loaded, or this throws.
        intent.putExtra(Intent.EXTRA_TITLE, "${currentTime}_${viewModel.deviceInfo.value!!.serial}.${extension}")
        saveFileContract.launch(intent)
    }

    /**
     * Pre-report layout: navigation buttons are visible and all report actions are hidden. The
     * Repo back flags are not touched here.
     */
    private fun setInactive() {
        Timber.e("Inactive")
        binding.simpleToAdvancedButton.visibility = View.VISIBLE
        binding.simpleRestartButton.visibility = View.VISIBLE
        binding.reportsProgressIndicator.visibility = View.INVISIBLE
        binding.greenCheck.visibility = View.GONE
        binding.buttonsContainer.visibility = View.GONE
        binding.shareButtonContainer.visibility = View.GONE
        binding.shareLabel.visibility = View.GONE
    }

    /**
     * Post-report layout: navigation is hidden, and the check mark and actions are shown.
     */
    private fun setActive() {
        Timber.e("Active")
        binding.simpleToAdvancedButton.visibility = View.GONE
        binding.simpleRestartButton.visibility = View.GONE
        binding.reportsProgressIndicator.visibility = View.GONE
        binding.greenCheck.visibility = View.VISIBLE
        binding.buttonsContainer.visibility = View.VISIBLE
        binding.shareButtonContainer.visibility = View.VISIBLE
        binding.shareLabel.visibility = View.VISIBLE

        // Publishes this fragment's back handler and sets preventBack; only the switch-to-advanced
        // button clears that flag.
        Repo.backCallback = this::onBackPressed
        Repo.preventBack = true
    }

    override fun onDestroyView() {
        // The handler is released before the view is torn down, matching its creation in
        // onCreateView.
        passwordHandler.callMeAtOnDestroy()
        super.onDestroyView()
    }

    /**
     * Reached through Repo.backCallback after setActive; like the dispatcher callback, it only
     * returns the screen to the inactive layout.
     */
    private fun onBackPressed() {
        Timber.e("custom")
        setInactive()
    }

    companion object {
        fun newInstance() = SimpleModeFragment()
    }
}
