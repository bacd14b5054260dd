/*
 * Shows the report screen, where the user picks one of three report formats (pdf, csv, trl), asks
 * the shared DataViewModel to generate reports, and then opens, saves or shares the resulting
 * file. A button click writes the chosen format into reportSelected. One observer on that LiveData
 * then repaints the format icons, enables or disables the action buttons from the matching report
 * File, and shows any pending download error. Open, save and share read reportSelected and the
 * matching report LiveData again when clicked, and hand the file to other apps through
 * FileProvider URIs or the system document picker. Saving takes two steps: saveReport launches the
 * create-document picker, and saveFileContract copies the bytes once the picker returns.
 */
package com.evberel.auditor.ui.main.data

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evberel.auditor.R
import com.evberel.auditor.databinding.FragmentReportsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import timber.log.Timber

class ReportsFragment : Fragment() {
    private lateinit var binding: FragmentReportsBinding
    private lateinit var passwordHandler: PasswordHandler
    /**
     * Scoped to the host activity, so report files, the selection and the error state are shared
     * with other fragments of that activity and outlive this fragment's view.
     */
    private val viewModel: DataViewModel by activityViewModels()

    /**
     * Registered as a property initializer, so registration happens before the fragment is
     * started, which the Activity Result API requires. On RESULT_OK the report to write is chosen
     * from reportSelected as it stands when the picker returns, not as it stood at launch. A
     * cancelled picker writes nothing.
     */
    private val saveFileContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res: ActivityResult ->
            if (res.resultCode == Activity.RESULT_OK) {
                val uri = res.data!!.data!!
                val filePath = when (viewModel.reportSelected.value!!) {
                    "pdf" -> viewModel.pdfReport.value!!
                    "csv" -> viewModel.csvReport.value!!
                    "trl" -> viewModel.trlReport.value!!
                    else -> throw Exception("Bad reportSelected value")
                }

                // The whole report is read into memory with readBytes and written in one call. use
                // closes the output stream even if the write throws.
                requireContext().contentResolver.openOutputStream(uri)!!.use { output ->
                    output.write(filePath.readBytes())
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentReportsBinding.inflate(inflater, container, false)
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.title_reports))
        Timber.d("Created")
        // Built with the view lifecycle owner, so each new view gets its own handler.
        passwordHandler = PasswordHandler(requireContext(), viewModel, viewLifecycleOwner)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.pdfButton.setOnClickListener {
            // postValue only records the choice. The observer below does all the visual updating
            // once the value is delivered on the main thread.
            viewModel.reportSelected.postValue("pdf")
        }
        binding.csvButton.setOnClickListener {
            viewModel.reportSelected.postValue("csv")
        }
        binding.trlButton.setOnClickListener {
            viewModel.reportSelected.postValue("trl")
        }

        // Button state depends on the report LiveData values as read at the moment reportSelected
        // emits; this observer does not watch pdfReport, csvReport or trlReport themselves. For
        // example, selecting csv while csvReport is null greys out open, save and share through
        // setInactive.
        viewModel.reportSelected.observe(viewLifecycleOwner) {
            when (it) {
                "pdf" -> {
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_color)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_gray)
                    binding.trlButton.setBackgroundResource(R.drawable.image_trl_gray)

                    if (viewModel.pdfReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }

                "csv" -> {
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_gray)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_color)
                    binding.trlButton.setBackgroundResource(R.drawable.image_trl_gray)

                    if (viewModel.csvReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }

                "trl" -> {
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_gray)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_gray)
                    binding.trlButton.setBackgroundResource(R.drawable.image_trl_color)

                    if (viewModel.trlReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }

                else -> Timber.e("Unrecognised reportSelected $it")

            }
            // reportError has three states: null means nothing is pending, true shows the error
            // dialog, and false is consumed silently. Resetting it to null stops the same dialog
            // from reappearing when the observer fires again, for instance after the view is
            // recreated.
            if (viewModel.reportError.value != null) {
                if (viewModel.reportError.value!!) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(getString(R.string.dialog_error_title))
                        .setMessage(getString(R.string.dialog_report_download_error))
                        .show()
                }
                // Consume event
                viewModel.reportError.value = null
            }
        }

        binding.generateReportButton.setOnClickListener {
            Timber.i("Start!")
            val message = viewModel.onGenerateReportButtonClicked()
            // message is not null only if there was an error
            if (message != null) {
                val dialog = MaterialAlertDialogBuilder(requireContext())
                    .setTitle(getString(R.string.dialog_error_title))
                    .setMessage(message)
                dialog.show()
            } else {
                // The spinner is shown at once; setInactive or setActive takes over its visibility
                // the next time the observer runs.
                binding.reportsProgressIndicator.visibility = View.VISIBLE
                binding.greenCheck.visibility = View.GONE
            }
        }

        binding.openButton.setOnClickListener {
            // Only pdf and csv have a viewer branch; with trl selected the click only logs.
            when (viewModel.reportSelected.value!!) {
                "pdf" -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The authority is the package name, so it must match the FileProvider
                    // declared for the app, and the file must lie under that provider's configured
                    // paths or getUriForFile throws IllegalArgumentException.
                    val uri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().packageName,
                        viewModel.pdfReport.value!!
                    )
                    intent.setDataAndType(
                        uri,
                        "application/pdf"
                    )
                    // Lets the receiving viewer read this one content URI without any broader file
                    // access.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                }

                "csv" -> {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val uri = FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().packageName,
                        viewModel.csvReport.value!!
                    )
                    intent.setDataAndType(
                        uri,
                        "text/csv"
                    )
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(intent)
                }

                else -> Timber.e("Incorrect reportSelected value ${viewModel.reportSelected.value}")
            }
        }

        binding.saveButton.setOnClickListener {
            // reportSelected must already hold a value here; setActive, the only shown code that
            // enables this button, runs only after the observer has received one.
            val type = viewModel.reportSelected.value!!
            saveReport(type)
        }
        binding.shareButton.setOnClickListener {
            // Unlike open, share also accepts trl; an unknown value throws before any intent is
            // built.
            val file = when (viewModel.reportSelected.value!!) {
                "trl" -> viewModel.trlReport.value!!
                "pdf" -> viewModel.pdfReport.value!!
                "csv" -> viewModel.csvReport.value!!
                else -> throw Exception("Bad reportSelected value")
            }
            sendEmail(viewModel.email, file)
        }
    }

    /**
     * Used whenever the selected report has no file yet. INVISIBLE keeps the spinner's space in
     * the layout, while GONE removes the check mark entirely. The spinner stays visible while
     * reportDownloading is true, so a generation in progress still shows.
     */
    private fun setInactive() {
        if (viewModel.reportDownloading) {
            binding.reportsProgressIndicator.visibility = View.VISIBLE
        } else {
            binding.reportsProgressIndicator.visibility = View.INVISIBLE
        }

        binding.greenCheck.visibility = View.GONE

        binding.openButton.setBackgroundResource(R.drawable.image_button_gray)
        binding.openButton.isEnabled = false

        binding.saveButton.setBackgroundResource(R.drawable.image_button_gray)
        binding.saveButton.isEnabled = false

        binding.shareButton.setBackgroundResource(R.drawable.image_share_gray)
        binding.shareButton.isEnabled = false
    }

    /**
     * Counterpart of setInactive: a ready file enables all three actions and swaps the spinner for
     * the check mark.
     */
    private fun setActive() {
        binding.openButton.setBackgroundResource(R.drawable.image_button_color)
        binding.openButton.isEnabled = true

        binding.saveButton.setBackgroundResource(R.drawable.image_button_color)
        binding.saveButton.isEnabled = true

        binding.reportsProgressIndicator.visibility = View.GONE
        binding.greenCheck.visibility = View.VISIBLE

        binding.shareButton.setBackgroundResource(R.drawable.image_share_color)
        binding.shareButton.isEnabled = true
    }

    /**
     * Sends the file as an attachment addressed to emailTo. The message/rfc822 type limits
     * matching apps to those that handle email messages, and EXTRA_EMAIL takes an array even for
     * one recipient.
     */
    private fun sendEmail(emailTo: String, file: File) {
        val uri = FileProvider.getUriForFile(
            requireContext(),
            requireContext().packageName,
            file
        )
        Intent(Intent.ACTION_SEND).also { intent ->
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(intent)
        }
    }

    /**
     * Sends the given report file to Telegram messenger, or shows an error dialog
     * if Telegram is not installed.
     */
    private fun sendTelegramReport(file: File) {
        if (isAppAvailable()) {
            // The MIME type comes from the file's extension, so a file with any other extension
            // throws before Telegram is started.
            val type = when (file.extension) {
                "trl" -> "application/octet-stream"
                "pdf" -> "application/pdf"
                "csv" -> "text/csv"
                else -> throw Exception("Unknown file extension")
            }

            val intent = Intent(Intent.ACTION_SEND).apply {
                // setPackage sends the intent straight to that single app instead of showing a
                // chooser.
                setPackage("org.telegram.messenger")
                this.type = type
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                //next line require to start the intent from the out of activity context
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        requireContext(),
                        requireContext().packageName,
                        file
                    )
                )
            }
            startActivity(intent)
        } else {
            val dialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.dialog_error_title)
                .setMessage(getString(R.string.reports_no_telegram))
            dialog.show()
        }

    }

    /**
     * Finds out whether the package is installed by asking PackageManager for it; a
     * NameNotFoundException yields false.
     */
    private fun isAppAvailable(): Boolean {
        val appName = "org.telegram.messenger"
        val pm = requireContext().packageManager
        return try {
            // From TIRAMISU on, the PackageInfoFlags overload replaces the deprecated int-flag
            // overload, so the call is chosen by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                pm.getPackageInfo(appName, flags)
            }
            else
                pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Suggests a file name built from the current local time, the device serial and the type as
     * extension. For pdf the name has the form day.month.year hour.minute_serial.pdf, with dots
     * rather than colons in the time. deviceInfo must already be loaded, or the non-null assertion
     * throws.
     */
    private fun saveReport(type: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            this.type = when (type) {
                "csv" -> "text/csv"
                "pdf" -> "application/pdf"
                "trl" -> "application/octet-stream"
                else -> ""
            }
            val dtf = DateTimeFormatter.ofPattern("dd.MM.yyyy HH.mm")
            val date = LocalDateTime.now().format(dtf).toString()
            putExtra(
                Intent.EXTRA_TITLE,
                date + "_" + viewModel.deviceInfo.value!!.serial + "." + type
            )
        }
        // The URI the user picks comes back in saveFileContract, which does the actual write.
        saveFileContract.launch(intent)
    }

    companion object {
        fun newInstance() = ReportsFragment()
    }

    override fun onDestroyView() {
        // Releases the handler that onCreateView created for this view before the view itself is
        // torn down.
        passwordHandler.callMeAtOnDestroy()
        super.onDestroyView()
    }
}
