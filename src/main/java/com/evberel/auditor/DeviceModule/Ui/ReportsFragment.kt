/*
 * Shows one of three report kinds (pdf, csv or trl), lets the user start generating a report and
 * then open, save or email the chosen file. The picked kind lives in the shared view model's
 * reportSelected; a change to it recolours the three kind buttons and turns the open, save and
 * share buttons on or off, depending on whether that kind's report value is null. Generation goes
 * through viewModel.startReportDownload, which may fail once and then be retried with a time zone
 * the user picks in a dialog. Saving is done in two steps: saveReport asks for a destination
 * document, and saveFileContract copies the file there when the result comes back.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime
import com.evberel.auditor.databinding.FragmentReportsBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import timber.log.Timber

class ReportsFragment : Fragment() {

    /**
     * Set in onCreateView and used by every listener and helper below, so none of them may run
     * before the view exists.
     */
    private lateinit var binding: FragmentReportsBinding
    /**
     * Scoped to the host activity, so the selected kind and the report files are shared with other
     * fragments there and outlive this fragment's view.
     */
    private val viewModel: DataViewModel by activityViewModels()

    /**
     * Registered in a field initializer so it exists before the fragment starts, as the Activity
     * Result API requires. The report kind is read when the result arrives, not when saveReport
     * launched the request.
     */
    private val saveFileContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the document request returns the chosen URI; if the intent or URI
                // were null, the !! would throw here.
                result.data!!.data!!.also { uri ->
                    val file = when (viewModel.reportSelected.value!!) {
                        "csv" -> viewModel.csvReport.value!!
                        "pdf" -> viewModel.pdfReport.value!!
                        "trl" -> viewModel.trlReport.value!!
                        else  -> throw Exception("Bad reportSelected value")
                    }
                    // The whole report is read into memory and written in one call; use closes the
                    // stream even if the write throws.
                    requireContext().contentResolver.openOutputStream(uri)!!.use { outputStream ->
                        outputStream.write(file.readBytes())
                    }
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentReportsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // postValue hands the change to the main thread, so the observer runs later; if several
        // taps are posted before it runs, only the last value is delivered.
        binding.pdfButton.setOnClickListener {
            viewModel.reportSelected.postValue("pdf")
        }
        binding.csvButton.setOnClickListener {
            viewModel.reportSelected.postValue("csv")
        }
        binding.trlButton.setOnClickListener {
            viewModel.reportSelected.postValue("trl")
        }

        // Tied to the view lifecycle, so it also fires with the current value each time the view
        // is recreated. The report values are only read here when reportSelected emits; they are
        // not observed.
        viewModel.reportSelected.observe(viewLifecycleOwner) { reportSelected ->
            when (reportSelected) {
                "pdf" -> {
                    // The picked kind gets its colour image and the other two get gray ones.
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_color)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_gray)
                    binding.trlButton.setBackgroundResource(R.drawable.image_bereg_gray)
                    // A null report means none of this kind exists yet, so the open, save and
                    // share actions are turned off.
                    if (viewModel.pdfReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }
                "csv" -> {
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_gray)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_color)
                    binding.trlButton.setBackgroundResource(R.drawable.image_bereg_gray)
                    if (viewModel.csvReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }
                "trl" -> {
                    binding.pdfButton.setBackgroundResource(R.drawable.image_pdf_gray)
                    binding.csvButton.setBackgroundResource(R.drawable.image_csv_gray)
                    binding.trlButton.setBackgroundResource(R.drawable.image_bereg_color)
                    if (viewModel.trlReport.value == null) {
                        setInactive()
                    } else {
                        setActive()
                    }
                }
                else    -> Timber.e("Unrecognised reportSelected $reportSelected")
            }
        }

        binding.generateReportButton.setOnClickListener {
            Timber.i("Start!")

            // A fresh config is made on every click, so a time zone picked earlier is not reused.
            val reportConfig = DataViewModel.ReportConfig()
            // The first try is made with no time zone chosen; null means the download started, and
            // otherwise a message is returned.
            val errorMessage = viewModel.startReportDownload(reportConfig)

            if (errorMessage != null) {
                // A choice can only be offered when both zones are set on the config after the
                // first call; otherwise the message is shown as a plain error.
                if (reportConfig.applicationTimeZone == null || reportConfig.deviceTimeZone == null) {
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.title_error).setMessage(errorMessage)
                        .setPositiveButton(R.string.button_close, null).show()

                    return@setOnClickListener
                }

                // showing dialog, asking which tz to choose
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_reportUtc).setMessage(R.string.message_reportUtc)
                    .setPositiveButton(
                        getString(R.string.button_application) +
                                " (${UnixTime.printTimeZone(reportConfig.applicationTimeZone!!)})"
                    ) { _, _ ->
                        reportConfig.timeZone = reportConfig.applicationTimeZone
                        // Same config object, now with timeZone set to the application zone; null
                        // again means the download started.
                        val errorMessage2 = viewModel.startReportDownload(reportConfig)
                        if (errorMessage2 == null) {
                            // The spinner stays on until the observer next calls setActive or
                            // setInactive.
                            binding.reportsProgressIndicator.visibility = View.VISIBLE
                            binding.greenCheck.visibility = View.GONE
                        } else {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.title_error).setMessage(errorMessage2)
                                .setPositiveButton(R.string.button_close, null).show()
                        }
                    }
                    .setNegativeButton(
                        getString(R.string.button_device) +
                                " (${UnixTime.printTimeZone(reportConfig.deviceTimeZone!!)})",
                    ) { _, _ ->
                        reportConfig.timeZone = reportConfig.deviceTimeZone
                        // The same retry as above, using the device zone.
                        val errorMessage2 = viewModel.startReportDownload(reportConfig)
                        if (errorMessage2 == null) {
                            binding.reportsProgressIndicator.visibility = View.VISIBLE
                            binding.greenCheck.visibility = View.GONE
                        } else {
                            MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.title_error).setMessage(errorMessage2)
                                .setPositiveButton(R.string.button_close, null).show()
                        }
                    }
                    .setNeutralButton(
                        R.string.button_cancel, null
                    ).show()
            } else {
                // The first attempt succeeded, so no time zone dialog is needed.
                binding.reportsProgressIndicator.visibility = View.VISIBLE
                binding.greenCheck.visibility = View.GONE
            }
        }

        binding.openButton.setOnClickListener {
            // setActive, which enables this button, is only reached from the observer after
            // reportSelected holds one of the three known values.
            when (viewModel.reportSelected.value!!) {
                "pdf" -> {
                    // The provider authority is the package name. getUriForFile throws
                    // IllegalArgumentException if no provider with that authority covers the
                    // file's directory.
                    startActivity(Intent(Intent.ACTION_VIEW).also { intent ->
                        intent.setDataAndType(
                            FileProvider.getUriForFile(
                                requireContext(),
                                requireContext().packageName,
                                viewModel.pdfReport.value!!
                            ),
                            "application/pdf"
                        )
                        // Without this flag the viewing app could not read the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    })
                }
                "csv" -> {
                    startActivity(Intent(Intent.ACTION_VIEW).also { intent ->
                        intent.setDataAndType(
                            FileProvider.getUriForFile(
                                requireContext(),
                                requireContext().packageName,
                                viewModel.csvReport.value!!
                            ),
                            "text/csv"
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    })
                }
                "trl" -> {
                    // trl files are opened with a generic binary type, so the chooser may offer
                    // apps that accept any stream.
                    startActivity(Intent(Intent.ACTION_VIEW).also { intent ->
                        intent.setDataAndType(
                            FileProvider.getUriForFile(
                                requireContext(),
                                requireContext().packageName,
                                viewModel.trlReport.value!!
                            ),
                            "application/octet-stream"
                        )
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    })
                }
                else    -> Timber.e("Incorrect reportSelected value " + viewModel.reportSelected.value)
            }
        }

        binding.saveButton.setOnClickListener {
            // Only sets up the destination request; the copy happens in saveFileContract.
            saveReport(viewModel.reportSelected.value!!)
        }

        binding.shareButton.setOnClickListener {
            // An unknown kind throws instead of sharing nothing.
            val file = when (viewModel.reportSelected.value!!) {
                "csv" -> viewModel.csvReport.value!!
                "pdf" -> viewModel.pdfReport.value!!
                "trl" -> viewModel.trlReport.value!!
                else  -> throw Exception("Bad reportSelected value")
            }
            // When the mission info or its email is missing, the recipient falls back to the
            // literal "mail".
            sendEmail(viewModel.missionInfo.value?.email?.value ?: "mail", file)
        }
    }

    /**
     * The spinner stays visible while viewModel.flags.reportDownloading is true, so a download in
     * progress still shows while the picked kind has no file.
     */
    private fun setInactive() {
        when (viewModel.flags.reportDownloading) {
            true  -> binding.reportsProgressIndicator.visibility = View.VISIBLE
            false -> binding.reportsProgressIndicator.visibility = View.INVISIBLE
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
     * Mirrors setInactive: the three actions are enabled, and the spinner is swapped for the green
     * check.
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
     * Builds a send intent whose attachment is the report file, shared as a content URI.
     */
    private fun sendEmail(emailTo: String, file: File) {
        // Get the content URI for the report file
        val uri: Uri = FileProvider.getUriForFile(
            requireContext(), requireContext().packageName, file
        )

        // The rfc822 type steers the chooser toward apps that handle email.
        val emailIntent = Intent(Intent.ACTION_SEND)

        // Set the MIME type
        emailIntent.type = "message/rfc822"

        // Add the recipient
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(emailTo))

        // Add the subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report))

        emailIntent.putExtra(Intent.EXTRA_STREAM, uri)

        // Start the activity to launch email app
        startActivity(emailIntent)
    }

    /**
     * Sends the file straight to the package named in setPackage, but only if isAppAvailable finds
     * that package; otherwise it shows an error dialog.
     */
    private fun sendTelegramReport(file: File) {
        if (isAppAvailable()) {
            Intent(Intent.ACTION_SEND).also { intent ->
                intent.setPackage("org.telegram.messenger")
                // The MIME type comes from the file extension, and any extension other than pdf,
                // csv or trl throws.
                intent.type = when (file.extension) {
                    "pdf" -> "application/pdf"
                    "csv" -> "text/csv"
                    "trl" -> "application/octet-stream"
                    else  -> throw Exception("Unknown file extension")
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Starts the target in a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        requireContext(), requireContext().packageName, file
                    )
                )
                startActivity(intent)
            }
        } else {
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_error)
                .setMessage(getString(R.string.reports_no_telegram))
                .setNegativeButton(R.string.button_close, null)
                .show()
        }
    }

    /**
     * Returns true if the package can be looked up and false on NameNotFoundException. From
     * Android 11, if the manifest does not declare visibility of that package, the lookup fails
     * even when the package is installed.
     */
    private fun isAppAvailable(): Boolean {
        val pm = requireContext().packageManager
        return try {
            // From API 33 the int-flag overload of getPackageInfo is deprecated, so the flags are
            // wrapped in PackageInfoFlags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(
                    "org.telegram.messenger",
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_ACTIVITIES.toLong())
                )
            } else {
                pm.getPackageInfo("org.telegram.messenger", PackageManager.GET_ACTIVITIES)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Opens the system document picker with a suggested file name and MIME type for the given
     * kind.
     */
    private fun saveReport(type: String) {
        val saveIntent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // An unknown kind gets an empty MIME type.
            val mimeType = when (type) {
                "pdf" -> "application/pdf"
                "csv" -> "text/csv"
                "trl" -> "application/octet-stream"
                else  -> ""
            }
            // A trl report is saved with the bereg extension, and an unknown kind gets bin.
            val ext = when (type) {
                "pdf" -> "pdf"
                "csv" -> "csv"
                "trl" -> "bereg"
                else  -> "bin"
            }
            setType(mimeType)
            // Dots are used in the time instead of colons, so the title reads day.month.year
            // hour.minute, then an underscore, the serial and the extension.
            val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH.mm")
            val date = LocalDateTime.now().format(formatter)
            putExtra(
                Intent.EXTRA_TITLE,
                date.toString() + "_" + viewModel.deviceInfo.value!!.serial.value + "." + ext
            )
        }
        // The picked URI comes back to saveFileContract, which writes the report for whatever kind
        // is selected at that moment.
        saveFileContract.launch(saveIntent)
    }
}
