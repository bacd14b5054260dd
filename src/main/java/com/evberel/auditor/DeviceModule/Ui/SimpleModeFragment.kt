/*
 * Drives a simplified screen for a logging device by switching between three layouts through view
 * visibility: a first-load layer with only a progress indicator, a control layer with generate,
 * restart and advanced-mode buttons, and a report layer with progress, a check mark and open, save
 * and share buttons. It shares a DataViewModel with the host activity. That model's flags pick the
 * starting layer and keep one-time warnings from repeating, and its LiveData fields trigger layer
 * changes and dialogs. Its startPdfDownload and restartMission calls return null on success or a
 * message to show. isReportLayer records which layer is active, and the file in pdfReport is
 * opened, saved through the document picker, or sent by email.
 */
package com.evberel.auditor.DeviceModule.Ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.evberel.auditor.DeviceModule.DataViewModel
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime
import com.evberel.auditor.databinding.FragmentSimpleBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class SimpleModeFragment: Fragment(){

    /**
     * Scoped to the activity, so the flags, device info and report file outlive this fragment's
     * view and are shared with other fragments of the same activity.
     */
    private val viewModel: DataViewModel by activityViewModels()
    private lateinit var binding: FragmentSimpleBinding
    /**
     * True only while the report layer is shown; setReportLayer sets it and the other two layer
     * setters clear it.
     */
    private var isReportLayer = false
    /**
     * Holds the restart dialog while a restart runs, so the runMission observer can close it when
     * the result arrives.
     */
    private var dialogPtr: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentSimpleBinding.inflate(inflater, container, false)
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //first layer load ------------------------------------------------------------------------
        if(!viewModel.flags.loggerLoadDone)
            // Until the first device read finishes, only the progress indicator is visible.
            setFirstLoadLayer()

        // Once loading is done, each readDevice post switches to the control layer, even from the
        // report layer.
        viewModel.messages.readDevice.observe(viewLifecycleOwner){
            if(viewModel.flags.loggerLoadDone)
                setControlLayer()
        }

        viewModel.deviceInfo.observe(viewLifecycleOwner){
            // The flag lives in the view model, so the warning appears at most once even though
            // this observer is registered again each time the view is recreated.
            if(viewModel.flags.lowVoltageNotificationDone) return@observe
            if(it == null) return@observe
            // With all guards passed, a rawValue of 3.0 shows the warning and sets the flag, while
            // 3.1 or more shows nothing and the check runs again on the next update.
            if(it.power.rawValue == null) return@observe
            // rawValue is compared against 3.1, but the message shows value and measUnit.
            if(it.power.rawValue < 3.1f) {
                viewModel.flags.lowVoltageNotificationDone = true
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.title_warning)
                    .setMessage(getString(R.string.message_lowVoltage) + " " + it.power.value + " " + it.power.measUnit)
                    .setPositiveButton(R.string.button_ok, null)
                    .show()
            }
        }

        viewModel.reportSelected.observe(viewLifecycleOwner){
            // A new report selection redraws the screen only while the report layer is up; in the
            // other layers it is ignored.
            if(isReportLayer) setReportLayer()
        }

        viewModel.messages.runMission.observe(viewLifecycleOwner){
            // A null value means nothing is pending, an empty string means the restart succeeded,
            // and any other text is the error to show.
            it?:return@observe
            // Clearing the result keeps the dialog from showing again when the observer is
            // reattached; the posted null is dropped by the guard above.
            viewModel.messages.runMission.postValue(null)
            MaterialAlertDialogBuilder(requireContext())
                .setTitle(if(it.isEmpty()) R.string.title_info else R.string.title_error)
                .setMessage(if(it.isEmpty()) getString(R.string.message_restartMissionDone) else it)
                .setNegativeButton(if(it.isEmpty()) R.string.button_ok else R.string.button_close, null)
                .show()
            dialogPtr?.cancel()
            dialogPtr = null
        }

        //button's listeners ---------------------------------------------------------------------
        binding.simpleGenerateButton.setOnClickListener {

            // The time zones are read from conf after startPdfDownload returns, so the branch
            // below depends on what the config holds at that point.
            val conf = DataViewModel.ReportConfig()
            val res =
                if(!viewModel.flags.reportDownloading || isReportLayer) //skip when a download is already running outside the report layer
                    viewModel.startPdfDownload(conf)
                else null

            // A null result needs nothing more. A non-null result with both zones set asks the
            // user to pick one and retries with conf.timeZone set. Any other non-null result is
            // shown as an error.
            if(res != null)
                if(conf.applicationTimeZone != null && conf.deviceTimeZone != null) {
                    val txt1 = getString(R.string.button_application) + " (" + UnixTime.printTimeZone(conf.applicationTimeZone!!) + ")"
                    val txt2 = getString(R.string.button_device) + " (" + UnixTime.printTimeZone(conf.deviceTimeZone!!) + ")"
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.title_reportUtc)
                        .setMessage(R.string.message_reportUtc)
                        .setPositiveButton(txt1){ _, _ ->
                            conf.timeZone = conf.applicationTimeZone
                            // The same conf is reused with the chosen zone; on success the report
                            // layer is redrawn so the indicator reflects the new download.
                            val res2 = viewModel.startPdfDownload(conf)
                            if(res2 == null) setReportLayer()
                            else MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.title_error)
                                .setMessage(res2)
                                .setPositiveButton(R.string.button_close, null)
                                .show()
                        }
                        .setNegativeButton(txt2){ _, _ ->
                            conf.timeZone = conf.deviceTimeZone
                            val res3 = viewModel.startPdfDownload(conf)
                            if(res3 == null) setReportLayer()
                            else MaterialAlertDialogBuilder(requireContext())
                                .setTitle(R.string.title_error)
                                .setMessage(res3)
                                .setPositiveButton(R.string.button_close, null)
                                .show()
                        }
                        .setNeutralButton(R.string.button_cancel, null)
                        .show()
                }
                else
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.title_error)
                        .setMessage(res)
                        .setPositiveButton(R.string.button_close, null)
                        .show()

            // This runs after every click, whatever happened above, so the report layer appears
            // even while the time-zone dialog is still open.
            setReportLayer()
        }

        binding.openButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // The package name is used as the authority, and the read-permission flag lets the
            // external viewer open the content URI; this button is enabled only once pdfReport has
            // a value.
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName, viewModel.pdfReport.value!!)
            intent.setDataAndType(uri, "application/pdf")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(intent)
        }

        binding.saveButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "application/pdf"

            // Dots stand in for colons in the time, so a time of 14:07 becomes 14.07 in the
            // suggested file name.
            val format = DateTimeFormatter.ofPattern("dd.MM.yyyy HH.mm")
            val currTime = LocalDateTime.now().format(format).toString()
            val fileName = currTime + "_" + viewModel.deviceInfo.value!!.serial.value + ".pdf"
            intent.putExtra(Intent.EXTRA_TITLE, fileName)
            // The chosen destination comes back to saveFileContract, which writes the report
            // there.
            saveFileContract.launch(intent)
        }

        binding.shareButton.setOnClickListener {
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName, viewModel.pdfReport.value!!)
            // Falls back to the literal "mail" when the mission has no email.
            val recipient = viewModel.missionInfo.value?.email?.value ?: "mail"
            val intent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type asks for email apps, and the PDF travels as EXTRA_STREAM.
            intent.type = "message/rfc822"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report))
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(intent)
        }


        binding.simpleToAdvancedButton.setOnClickListener {
            findNavController().navigateUp()
        }


        binding.simpleRestartButton.setOnClickListener {

            // The buttons are given null listeners and then rewired after show(), because builder
            // listeners dismiss the dialog. Replacing them keeps the dialog open so it can turn
            // into a progress message.
            val dialog = MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_restartMission)
                .setMessage(R.string.question_restartMission)
                .setPositiveButton(R.string.yes, null)
                .setNegativeButton(R.string.no, null)
                .show()

            val btn1 = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btn2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btn1.setOnClickListener {
                // A null result means the restart was accepted; the outcome then arrives through
                // messages.runMission, whose observer closes this dialog via dialogPtr.
                val result = viewModel.restartMission()
                if(result == null) {
                    dialogPtr = dialog
                    // With no buttons and no way to cancel, the dialog stays up until the
                    // runMission result closes it.
                    dialog.setCancelable(false)
                    btn1.visibility = View.GONE
                    btn2.visibility = View.GONE
                    dialog.setMessage(getString(R.string.message_restartingMission))
                }
                else {
                    dialog.cancel()
                    MaterialAlertDialogBuilder(requireContext())
                        .setTitle(R.string.title_error)
                        .setMessage(result)
                        .setPositiveButton(R.string.button_close, null)
                        .show()
                }
            }
        }

    }

    /**
     * Returns true after going back from the report layer to the control layer; in any other layer
     * it returns false, leaving back handling to the caller.
     */
    fun performBackEvent(): Boolean {
        if(isReportLayer) {
            setControlLayer()
            return true
        }
        return false
    }

    private fun setReportLayer(){
        // isInitialized turns true once pdfReport has been given a value, so until then open, save
        // and share stay gray and disabled.
        val isVisibleBtn = viewModel.pdfReport.isInitialized
        isReportLayer = true
        binding.simpleGenerateButton.visibility = View.VISIBLE
        binding.simpleRestartButton.visibility = View.GONE
        binding.simpleToAdvancedButton.visibility = View.GONE
        // A ready report hides the indicator and shows the check mark; a running download shows
        // the indicator; otherwise the indicator is INVISIBLE, keeping its space so the layout
        // does not shift.
        binding.reportsProgressIndicator.visibility = if(isVisibleBtn) View.GONE else if(viewModel.flags.reportDownloading) View.VISIBLE else View.INVISIBLE
        binding.greenCheck.visibility = if(isVisibleBtn) View.VISIBLE else View.GONE
        binding.buttonsContainer.visibility = View.VISIBLE
        binding.shareButtonContainer.visibility = View.VISIBLE
        binding.shareLabel.visibility = View.VISIBLE

        binding.openButton.setBackgroundResource(if(isVisibleBtn) R.drawable.image_button_color else R.drawable.image_button_gray)
        binding.openButton.isEnabled = isVisibleBtn
        binding.saveButton.setBackgroundResource(if(isVisibleBtn) R.drawable.image_button_color else R.drawable.image_button_gray)
        binding.saveButton.isEnabled = isVisibleBtn
        binding.shareButton.setBackgroundResource(if(isVisibleBtn) R.drawable.image_share_color else R.drawable.image_share_gray)
        binding.shareButton.isEnabled = isVisibleBtn
    }

    /**
     * Leaves the open, save and share enabled states untouched, since setReportLayer recomputes
     * them each time it runs.
     */
    private fun setControlLayer(){
        isReportLayer = false
        binding.simpleGenerateButton.visibility = View.VISIBLE
        binding.simpleRestartButton.visibility = View.VISIBLE
        binding.simpleToAdvancedButton.visibility = View.VISIBLE
        binding.reportsProgressIndicator.visibility = View.INVISIBLE
        binding.greenCheck.visibility = View.GONE
        binding.buttonsContainer.visibility = View.GONE
        binding.shareButtonContainer.visibility = View.GONE
        binding.shareLabel.visibility = View.GONE
    }

    private fun setFirstLoadLayer(){
        isReportLayer = false
        binding.simpleGenerateButton.visibility = View.GONE
        binding.simpleRestartButton.visibility = View.GONE
        binding.simpleToAdvancedButton.visibility = View.GONE
        binding.reportsProgressIndicator.visibility = View.VISIBLE
        binding.greenCheck.visibility = View.GONE
        binding.buttonsContainer.visibility = View.GONE
        binding.shareButtonContainer.visibility = View.GONE
        binding.shareLabel.visibility = View.GONE
    }

    /**
     * Registered as a property initializer so it exists before the fragment is created, as
     * registerForActivityResult requires.
     */
    private val saveFileContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if(it.resultCode == Activity.RESULT_OK){
            val uri = it.data!!.data
            val stream = requireContext().contentResolver.openOutputStream(uri!!)
            // Writes the whole report in one call, and use closes the stream even if the write
            // throws; any result other than RESULT_OK does nothing.
            stream!!.use { it.write(viewModel.pdfReport.value!!.readBytes()) }
        }
    }

}
