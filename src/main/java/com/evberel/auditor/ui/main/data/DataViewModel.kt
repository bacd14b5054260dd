/*
 * Connects to one Bluetooth LE logger and exposes what it reads as LiveData for the UI. It also
 * stores mission and device-config templates in shared preferences. Public methods send commands
 * through bleManager. Every reply comes back through bleHandler, which routes it by command code
 * to a handler. Many handlers post a result and then send the next command, so each read or
 * negotiation runs as a chain of replies. The chains share negotiatingVersion,
 * getParametersHandler, curPassword and reportDownloading. The expected order is setDevice, then
 * startProtocolNegotiation, then requestAllData once protocolVersion is posted. The template and
 * mission methods need protocolVersion to be set.
 */
package com.evberel.auditor.ui.main.data

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.evberel.auditor.R
import com.evberel.auditor.getByteArray
import com.evberel.auditor.getUShort
import com.evberel.auditor.min
import com.evberel.auditor.shr
import com.evberel.auditor.toByteArray
import com.evberel.auditor.ui.main.data.BleConnectionManager.Commands
import com.evberel.auditor.ui.main.data.BleConnectionManager.Results
import com.evberel.auditor.ui.main.data.chars.DataChar
import com.evberel.auditor.ui.main.data.version1.DeviceConfig
import com.evberel.auditor.ui.main.data.version1.DeviceInfo
import com.evberel.auditor.ui.main.data.version1.MissionInfo
import com.evberel.auditor.ui.main.data.version1.NewMissionConfig
import com.evberel.auditor.ui.main.data.version1.SensorsInfo
import com.evberel.auditor.ui.main.data.version2.DeviceInfoInterface
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import timber.log.Timber

/**
 * Holds all connection and session state for one device. BleConnectionManager runs the
 * constructor's lambda for every reply, so all reply handling happens through bleHandler.
 */
@ExperimentalUnsignedTypes
class DataViewModel(private val savedApplication: Application): AndroidViewModel(savedApplication) {

    //===========================================================VARIABLES==========================================================================

    private var device: BluetoothDevice?       = null
    /**
     * Stores the step that handles the next getParameters or getSensorsInfoV2 reply.
     * handleGetParameters flattens each reply and calls whatever is stored here. The v2 read chain
     * moves forward because each step replaces this field before it sends its own request.
     */
    private var getParametersHandler: ((UShort, ByteArray) -> Unit)? = null
    /**
     * Set by handleSetAccess after access is granted. The next reply that is not accessDenied
     * clears it and hides the password prompt.
     */
    private var isRetrying                    = false
    /**
     * The mission that onStartMission serialises. restartMission rebuilds it from the mission
     * currently loaded from the device.
     */
    var missionConfig                   : NewMissionConfig?= null
    /**
     * Chooses how handleGetKey treats curPassword. False means the UTF-8 bytes of a typed
     * password. True means a 32-character hex restore password.
     */
    private var passwordIsRestore             = false

    var protocolNegotiated             = false
    /**
     * Prevents a second report download from starting. It is set only after a download command has
     * been accepted, and every report handler clears it whether the download succeeded or failed.
     */
    var reportDownloading              = false

    //initially unknown protocol version
    val protocolVersion                = MutableLiveData<UShort>((-1).toShort().toUShort())
    /**
     * Version chosen in handleGetProtocol. It is copied to protocolVersion only after the device
     * accepts setProtocol. requestAllData and its v2 restart read this field, not protocolVersion.
     */
    private var negotiatingVersion: UShort     = 0xFFFFu
    val isConnected                    = MutableLiveData<Boolean>()
    /**
     * An empty string means the mission started. Any other value is the error text chosen by
     * handleStartMission or handleStartMissionV2.
     */
    val missionStarted                 = MutableLiveData("")
    /**
     * True while a read chain runs. Only the last step of each chain clears it, so a step that
     * fails and returns early leaves it true.
     */
    val readingChars                   = MutableLiveData(false)
    val deviceInfo                     = MutableLiveData<DeviceInfoInterface>()
    val missionInfo                    = MutableLiveData<MissionInfo>()
    val sensorsInfo                    = MutableLiveData<SensorsInfo>()
    val deviceConfig                   = MutableLiveData<DeviceConfig>()
    /**
     * Filled only when a v1 startMission reply has code 0x02. In that case the device's own
     * mission config is fetched with getMissionConfig.
     */
    val correctedMissionInfo           = MutableLiveData<MissionInfo>()
    val passwordRequired               = MutableLiveData(false)
    val passwordCanceled               = MutableLiveData(false)
    val reportError                    = MutableLiveData<Boolean>()
    /**
     * Each report LiveData caches the saved File. Later clicks for the same type reuse it instead
     * of downloading again.
     */
    val pdfReport                      = MutableLiveData<File>()
    val csvReport                      = MutableLiveData<File>()
    val trlReport                      = MutableLiveData<File>()
    /**
     * Holds "pdf", "csv" or "" (for the TRL report). onGenerateReportButtonClicked uses it to
     * choose a download.
     */
    val reportSelected                 = MutableLiveData("pdf")

    /**
     * Keeps the password until genKey's reply arrives, because handleGetKey needs it
     * asynchronously to decrypt the key and build setAccess.
     */
    private var curPassword             = ""

    val channelNum                     = MutableLiveData<Int>()
    val templateList                   = MutableLiveData<List<NewMissionConfig>>()
    val newDeviceTemplateList          = MutableLiveData<List<NewDeviceConfig>>()

    /**
     * The callback forwards each reply's command, result code and payload to bleHandler.
     */
    private val bleManager = BleConnectionManager(savedApplication) { command, result, data ->
        bleHandler(command, result, data)
    }

    /**
     * 8-bit CRCs from the advertisement. onPasswordEntered compares them with calcCrc before
     * anything is sent to the device.
     */
    private var readPasswordCrc         :UByte = 0xFFu
    private var writePasswordCrc        :UByte = 0xFFu

    var deviceSerial                   :ULong = 0xFFFFFFFFu

    //======================================================INIT ADVERTSMENT========================================================================
    fun initFromAdvertisement(readCrc: UByte, writeCrc: UByte, deviceSerial: ULong){
        // Must run before onPasswordEntered. Until then both CRCs stay 0xFF, so only a password
        // whose calcCrc is 0xFF matches.
        readPasswordCrc = readCrc
        writePasswordCrc = writeCrc
        this.deviceSerial = deviceSerial
    }
    //================================================END init advertisment=======================================================================================

    fun getAllChars(): List<DataChar>{
        // Joins the charList of device, mission, sensors and config info, in that order. Any of
        // them not yet loaded is skipped, so the list is empty before the first read.
        val result = mutableListOf<DataChar>()

        deviceInfo.value?.let{
            result.addAll(it.charList)
        }

        missionInfo.value?.let{
            result.addAll(it.charList)
        }

        sensorsInfo.value?.let {
            result.addAll(it.charList)
        }

        deviceConfig.value?.let {
            result.addAll(it.charList)
        }

        return result
    }

    //==============================================================BLE PART==============================================================

    //region BLE_conns
    fun setDevice(device: BluetoothDevice){
        this.device = device
        // Connects with autoConnect off and a 5000 ms timeout. The outcome reaches isConnected
        // through postValue, so it is safe from the manager's callback thread.
        bleManager.connect(device)
            .useAutoConnect(false)
            .usePreferredPhy(7) // all LE PHYs
            .timeout(5000)
            .done{
                Timber.i("Connected")
                isConnected.postValue(true)
            }.fail{_, error ->
                Timber.e("Failed to connect; error: $error")
                isConnected.postValue(false)
            }.enqueue()
    }

    private fun bleHandler(command: UShort, result: UShort, data: ByteArray){
        // No handler runs for a denied command. Its chain stops until the password flow calls
        // retryLastCommand to send the command again.
        if (result == Results.accessDenied) {
            Timber.w("Access denied")
            passwordRequired.postValue(true)
            return
        }

        // The first reply after a successful setAccess closes the password prompt.
        if (isRetrying) {
            isRetrying = false
            passwordRequired.postValue(false)
        }

        // Each command code has exactly one handler. Codes not listed here are only logged.
        if (command == Commands.getProtocol) {
            handleGetProtocol(result, data)
        } else if (command == Commands.setProtocol) {
            handleSetProtocol(result, data)
        } else if (command == Commands.genKey) {
            handleGetKey(result, data)
        } else if (command == Commands.setAccess) {
            handleSetAccess(result, data)
        } else if (command == Commands.getDeviceInfo) {
            handleDeviceInfo(result, data)
        } else if (command == Commands.getMissionInfo) {
            handleMissionInfo(result, data)
        } else if (command == Commands.getSensorsInfo) {
            handleSensorsInfo(result, data)
        } else if (command == Commands.getDeviceConfig) {
            handleDeviceConfig(result, data)
        } else if (command == Commands.setDateTime) {
            Timber.e("This command is deprecated and should not be used")
        } else if (command == Commands.getPdf) {
            handlePdf(result, data)
        } else if (command == Commands.getCsv) {
            handleCsv(result, data)
        } else if (command == Commands.getTrl) {
            handleTrl(result, data)
        } else if (command == Commands.startMission) {
            handleStartMission(result, data)
        } else if (command == Commands.getMissionConfig) {
            handleMissionConfig(result, data)
        } else if (command == Commands.setDeviceConfig) {
            handleSetDeviceConfig(result, data)
        } else if (command == Commands.getParameters || command == Commands.getSensorsInfoV2) {
            handleGetParameters(result, data)
        } else if (command == Commands.startMissionV2) {
            handleStartMissionV2(result, data)
        } else if (command == Commands.setParameters) {
            handleParamSetDeviceConfig(result,data)
        } else if (command == Commands.pseudoDisconnect) {
            isConnected.postValue(false)
        } else {
            Timber.e("Can't handle result of command ${command.toString()}")
        }
    }
    //endregion

    //===============================================================END BLE PART===============================================================

    //==============================================================IO PART===============================================================

    //region IO

    fun startProtocolNegotiation(){
        // A false from writeCommand means another command holds the manager. This throws instead
        // of waiting.
        if (!bleManager.writeCommand(Commands.getProtocol)) {
            throw Exception("Command is running but protocol is not yet negotiated!")
        }
    }

    fun requestAllData() {
        readingChars.postValue(true)
        // Version 1 reads through four fixed commands, starting at handleDeviceInfo. Any other
        // version reads through the getParameters chain, starting at handleParametersDeviceInfo.
        if(negotiatingVersion.toInt() == 0x01) {
            bleManager.writeCommand(Commands.getDeviceInfo)
        } else {
            getParametersHandler = {
                    result: UShort,
                    data: ByteArray
                ->
                handleParametersDeviceInfo(result, data)
            }
            bleManager.writeCommandWithData(Commands.getParameters, byteArrayOf())
        }
    }

    /**
     * Negotiation ends here when the result is non-zero or the device's range does not overlap
     * 1..2. In those cases protocolVersion is never posted.
     */
    private fun handleGetProtocol(result: UShort, data: ByteArray) {
        if (result.toInt() != 0)
        {
            Timber.e("Error during protocol negotiation; result: ${result.toString(16)}")
            return
        }

        // The reply holds two UShort values, min at offset 0 and max at offset 2. Any other size
        // throws.
        if (data.size != 4) {
            throw Exception("Incorrect answer size during protocol negotiation")
        }

        val min = data.getUShort(0)
        val max = data.getUShort(2)

        Timber.d("Decoded min/max versions: $min $max")

        if (min > 2u) {
            Timber.e("App is too old")
            return
        }

        if (max < 1u) {
            Timber.e("Device is no longer supported")
            return
        }

        // Uses the highest version both sides support. Device range 1..3 gives 2. Range 1..1 gives
        // 1. Range 3..5 was rejected above.
        negotiatingVersion = min(max, 2u)
        Timber.i("Selecting protocol version $negotiatingVersion")

        // Sends the chosen version. handleSetProtocol publishes it once the device answers with
        // result 0.
        if (!bleManager.writeCommandWithData(Commands.setProtocol, negotiatingVersion.toByteArray())) {
            throw Exception("Command is running but protocol is not yet negotiated!")
        }
    }

    private fun handleSetProtocol(result: UShort, data: ByteArray) {
        if (result.toInt() != 0) {
            Timber.e("Error during protocol negotiation; result: ${result.toString(16)}")
            return
        }

        protocolVersion.postValue(negotiatingVersion)
    }

    /**
     * First step of the v1 read chain: deviceInfo, then missionInfo, then sensorsInfo, then
     * deviceConfig. A non-zero result at any step stops the chain.
     */
    private fun handleDeviceInfo(result: UShort, data: ByteArray) {
        if (result.toInt() != 0) {
            Timber.e("getDeviceInfo failed; code: ${result.toString(16)}")
            return
        }

        deviceInfo.postValue(DeviceInfo(data))

        bleManager.writeCommand(Commands.getMissionInfo)
    }

    private fun handleMissionInfo(result: UShort, data: ByteArray) {
        if (result.toInt() != 0) {
            Timber.e("getMissionInfo failed; code: ${result.toString(16)}")
            return
        }

        missionInfo.postValue(MissionInfo(data))

        bleManager.writeCommand(Commands.getSensorsInfo)
    }

    private fun handleSensorsInfo(result: UShort, data: ByteArray) {
        if (result.toInt() != 0) {
            Timber.e("getSensorsInfo failed; code: ${result.toString(16)}")
            return
        }

        val info = SensorsInfo(data)
        sensorsInfo.postValue(info)
        // channelNum comes from the sensors info, so the UI can size its channel views.
        channelNum.postValue(info.channelNum)

        bleManager.writeCommand(Commands.getDeviceConfig)
    }

    private fun handleDeviceConfig(result: UShort, data: ByteArray) {
        if (result.toInt() != 0) {
            Timber.e("getDeviceConfig failed; code: ${result.toString(16)}")
            return
        }

        deviceConfig.postValue(DeviceConfig(data))

        // The last v1 step, so the read is marked finished here.
        readingChars.postValue(false)
    }

    //#region REPORTS

    private fun handlePdf(result: UShort, data: ByteArray) {
        // Cleared before the result is checked, so a failed download does not block a retry.
        reportDownloading = false

        // The PDF is accepted only when the result is 0 and the whole payload passes
        // fn_checkReportCrc. Otherwise reportError is set.
        if (result.toInt() == 0 && fn_checkReportCrc(data)) {
            pdfReport.value = saveReport(data, "pdf")
        } else {
            Timber.e("getPdf failed; code: ${result.toString(16)}")
            reportError.value = true
        }
        // Posting the selection after the file is set makes observers show the PDF.
        reportSelected.postValue("pdf")
    }

    private fun handleCsv(result: UShort, data: ByteArray) {
        reportDownloading = false

        if (result.toInt() == 0 && fn_checkReportCrc(data)) {
            csvReport.value = saveReport(data, "csv")
        } else {
            Timber.e("getCsv failed; code: ${result.toString(16)}")
            reportError.value = true
        }
        reportSelected.postValue("csv")
    }

    private fun handleTrl(result: UShort, data: ByteArray) {
        reportDownloading = false

        // Unlike PDF and CSV, the TRL payload is checked only by its result code. There is no CRC
        // check.
        if (result.toInt() != 0) {
            Timber.e("getTrl failed; code: ${result.toString(16)}")
            reportError.value = true
        } else {
            // Saved with an empty type, so the file name ends with a bare dot.
            trlReport.postValue(saveReport(data, ""))
        }
        reportSelected.postValue("")
    }

    /**
     * Returns null when the download is queued or the file is already cached. Otherwise it returns
     * the message to show.
     */
    fun onGenerateReportButtonClicked(): String? {
        return when (reportSelected.value!!) {
            "pdf" -> startPdfDownload()
            "csv" -> startCsvDownload()
            "" -> startTrlDownload()
            else -> {
                Timber.e("Unrecognised reportSelected value ${reportSelected.value}")
                "Unknown error"
            }
        }
    }

    private fun startPdfDownload(): String? {
        // A cached file is shown again by re-posting the selection. No command is sent.
        if (pdfReport.value != null) {
            reportSelected.postValue("pdf")
            return null
        }

        if (reportDownloading) {
            return savedApplication.getString(R.string.reports_already_downloading)
        }

        // The last byte is the zone's standard offset in 15-minute steps. For UTC+3, 10,800,000 ms
        // / 1000 / 60 / 15 = 12. For UTC+5:30 it is 22. rawOffset leaves out daylight saving.
        val data = 0u.toByteArray() + 0xFFFFu
            .toByteArray() + listOf((TimeZone.getDefault().rawOffset / 1000 / 60 / 15).toByte())
        // If the command cannot be queued, reportDownloading stays false, so the user can try
        // again.
        if (!bleManager.writeCommandWithData(Commands.getPdf, data)) {
            return savedApplication.getString(R.string.reports_another_command_running)
        }

        reportDownloading = true
        return null
    }

    private fun startCsvDownload(): String? {
        if (csvReport.value != null) {
            reportSelected.postValue("csv")
            return null
        }

        if (reportDownloading) {
            return savedApplication.getString(R.string.reports_already_downloading)
        }

        val data = 0u.toByteArray() + 0xFFFFu
            .toByteArray() + listOf((TimeZone.getDefault().rawOffset / 1000 / 60 / 15).toByte())
        if (!bleManager.writeCommandWithData(Commands.getCsv, data)) {
            return savedApplication.getString(R.string.reports_another_command_running)
        }

        reportDownloading = true
        return null
    }

    private fun startTrlDownload(): String? {
        if (trlReport.value != null) {
            reportSelected.postValue("")
            return null
        }

        if (reportDownloading) {
            return savedApplication.getString(R.string.reports_already_downloading)
        }

        // The TRL request has no payload.
        if (!bleManager.writeCommand(Commands.getTrl)) {
            return savedApplication.getString(R.string.reports_another_command_running)
        }

        reportDownloading = true
        return null
    }

    /**
     * Names the file from the local time to the minute plus the device serial. Two downloads of
     * the same type within one minute overwrite each other. deviceInfo must already be loaded.
     */
    private fun saveReport(report: ByteArray, type: String): File {
        val formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH.mm")
        val date = LocalDateTime.now().format(formatter).toString()
        val filename = "${date}_${deviceInfo.value!!.serial}.$type"
        // Writes to the app's own external files directory.
        val file = File(savedApplication.getExternalFilesDir(null), filename)
        FileOutputStream(file).use { it.write(report) }
        return file
    }
    //endregion REPORTS
    //endregion

    //===============================================================END IO PART===============================================================

    //===============================================================LIFECYCLE PART===============================================================

    //region LIFECYCLE
    fun onActivityStop() {
        bleManager.disconnect().enqueue()
    }
    //endregion

    //===============================================================END LIFECYCLE PART===============================================================

    //===============================================================MISSION PART===============================================================

    //region MISSION
fun onStartMission(): String? {
    // Stops early when no mission is set or its serialisation for the current version is
    // incomplete. protocolVersion must already be posted.
    if (missionConfig == null || missionConfig!!.getByteArray(protocolVersion.value!!) == null) {
        return savedApplication.getString(R.string.mission_incomplete)
    }

    // The v2 payload is a run of code bytes, each followed by its value. Only the first string has
    // a code and an extra byte in front of it. The other six 127-byte strings follow it directly.
    val success = if (protocolVersion.value!!.toInt() == 2) {
        var data = byteArrayOf(0x08, 0x00)
        data += missionConfig!!.vendor!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.post!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.phone!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.name!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.shipmentNumber!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.email!!.getByteArray(127) + byteArrayOf()
        data += missionConfig!!.comment!!.getByteArray(127)
        // Adds the current epoch seconds as a ULong after code 0x04.
        data += byteArrayOf(0x04) + OffsetDateTime.now().toEpochSecond().toULong().toByteArray()
        data += byteArrayOf(0x09) + missionConfig!!.launchTime.toByteArray()
        data += byteArrayOf(0x0A) + missionConfig!!.measurePeriod!!.toByteArray()
        data += byteArrayOf(0x0D) + missionConfig!!.getJournalVolume(protocolVersion.value!!).toByteArray()
        data += byteArrayOf(0x0E) + missionConfig!!.isRingMode!!.toByteArray()
        // Adds the current offset in 15-minute steps, including daylight saving, unlike the report
        // requests. For UTC+2: 7200 / 60 / 15 = 8.
        data += byteArrayOf(0x0F, (OffsetDateTime.now().offset.totalSeconds / 60 / 15).toByte())

        // For each sensor, code 0x1E gets pair.second and code 0x1F gets pair.first, each followed
        // by the sensor index. With the pairs restartMission builds, which are (high, low), 0x1E
        // carries the low threshold.
        missionConfig!!.sensorsInfo.forEachIndexed { index, pair ->
            val idx = index.toByte()
            data += byteArrayOf(0x1E, idx) + pair.second.toFloat().toByteArray()
            data += byteArrayOf(0x1F, idx) + pair.first.toFloat().toByteArray()
        }

        bleManager.writeCommandWithData(Commands.startMissionV2, data)
    } else {
        // v1 sends the config's own serialisation unchanged.
        bleManager.writeCommandWithData(Commands.startMission, missionConfig!!.getByteArray(protocolVersion.value!!)!!)
    }

    // success only means the command was queued. The device's verdict arrives later through
    // missionStarted.
    return if (!success) {
        savedApplication.getString(R.string.cant_start_mission)
    } else {
        null
    }
}

    /**
     * On the first run no "names" set exists. In that case an empty template is saved and
     * selected, so the list always has at least one entry. The list is then reloaded for the
     * current protocol version.
     */
    fun getMissionConfigs(){
        if(protocolVersion.value == null){
            throw Exception("Protocol version not initialised")
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)

        if (preferences.getStringSet("names", null) == null)
        {
            val cfg = NewMissionConfig(protocolVersion.value!!, null)
            cfg.selected = true
            cfg.saveAsTemplate(preferences, savedApplication.getString(R.string.empty_template_name))
            cfg.select(preferences)
        }

        val newList = NewMissionConfig.fromPreferences(preferences, protocolVersion.value!!)
        templateList.postValue(newList)
    }

/**
 * Matches by menuName. Every selected entry is deselected and the entry whose name matches is
 * selected, so an already selected match is deselected and then selected again. templateList must
 * be loaded.
 */
fun changeSelection(newSelection: NewMissionConfig) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)

    for (missionConfig in templateList.value!!) {
        if (missionConfig.selected) {
            missionConfig.deselect(preferences)
        }

        if (missionConfig.menuName == newSelection.menuName) {
            missionConfig.select(preferences)
        }
    }
}

/**
 * Template names must be unique. The new template is saved, added to the list, selected, and the
 * list is posted again.
 */
fun addMissionConfig(newMission: NewMissionConfig, name: String): String? {
    if (templateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    templateList.value!!.forEach {
        if (it.menuName == name) {
            return savedApplication.getString(R.string.template_already_exist)
        }
    }

    val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
    newMission.saveAsTemplate(preferences, name)

    // Assigned at once, not posted, so the changeSelection call below loops over a list that
    // already holds the new template.
    templateList.value = templateList.value?.plus(newMission)

    changeSelection(newMission)
    templateList.postValue(templateList.value)
    return null
}

/**
 * v1 result codes become messages. Code 0x02 fetches the device's mission config instead. Success
 * re-reads getDeviceInfo, which runs the whole v1 chain again without setting readingChars.
 */
private fun handleStartMission(result: UShort, data: ByteArray) {
    if (result.toInt() != 0) {
        Timber.e("startMission failed; code: ${result.toString(16)}")
        when (result.toInt()) {
            0x02 -> bleManager.writeCommand(Commands.getMissionConfig)
            0x01 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_clock_not_set))
            0x08 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_eeprom))
            0x06 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_sensor_has_mission))
            0x05 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_unknown_sensor))
            0x04 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_journal_size_exceeded))
            0x03 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_launch_time_exceeded))
            0x07 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_no_sensors))
            else -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_undefined))
        }
    } else {
        missionStarted.postValue("")
        bleManager.writeCommand(Commands.getDeviceInfo)
    }
}

private fun handleMissionConfig(result: UShort, data: ByteArray){
    if (result.toInt() != 0) {
        Timber.e("getMissionConfig failed; code: ${result.toString(16)}")
        return
    }

    // The second argument builds MissionInfo in its other mode for the getMissionConfig reply.
    correctedMissionInfo.postValue(MissionInfo(data, true))
}

/**
 * Only an existing name can be changed. saveAsTemplate with no name argument overwrites the stored
 * entry, which is then selected and reloaded from preferences.
 */
fun changeMissionConfig(newMission: NewMissionConfig): String? {
    if (templateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    // Saving changes by replacing existing template
    templateList.value!!.forEach {
        if (it.menuName == newMission.menuName) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            newMission.saveAsTemplate(preferences)

            changeSelection(newMission)
            getMissionConfigs()
            return null
        }
    }

    return savedApplication.getString(R.string.template_not_found)
}

fun deleteMissionConfig(deleteMe: String): String? {
    if (templateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    // The empty template cannot be deleted, because deleting a selected template falls back to it.
    if (deleteMe == savedApplication.getString(R.string.empty_template_name)) {
        return savedApplication.getString(R.string.template_empty_delete_error)
    }

    templateList.value!!.forEach {
        if (it.menuName == deleteMe) {
            // Before a selected template is removed, selection moves to the empty template. If the
            // empty template is missing, nothing is deleted.
            if (it.selected) {
                // Selected template was deleted, selecting empty one instead
                var emptyTemplate: NewMissionConfig? = null
                templateList.value!!.forEach { mission ->
                    if (mission.menuName == savedApplication.getString(R.string.empty_template_name)) {
                        emptyTemplate = mission
                    }
                }
                if (emptyTemplate == null) {
                    return savedApplication.getString(R.string.empty_template_not_found_error)
                }

                changeSelection(emptyTemplate!!)
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            // Deletion removes the name from the "names" index. A new set is built rather than
            // editing the one preferences returned. The list is then reloaded.
            val mySet = preferences.getStringSet("names", null) ?: return "Weird error"

            val stringSet = mutableSetOf<String>()
            mySet.forEach{
                if (it != deleteMe) stringSet.add(it)
            }
            preferences.edit()
                .putStringSet("names", stringSet)
                .apply()

            getMissionConfigs()
            return null
        }
    }

    return savedApplication.getString(R.string.template_not_found)
}


/**
 * Throws when mission info has not been read yet. The email value must also be non-null.
 */
fun getEmail(): String {
    if (missionInfo.value == null) {
        throw Exception("email requested but missionInfo was not initialised")
    }

    return missionInfo.value!!.email.value!!
}

/**
 * Same as getMissionConfigs but for device configs under "names_deviceConfig". The seeded empty
 * template is created with selected = true instead of calling select.
 */
fun getNewDeviceConfigs(){
    if(protocolVersion.value == null){
        throw Exception("Protocol version not initialised")
    }
    val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)

    if (preferences.getStringSet("names_deviceConfig", null) == null)
    {
        val cfg = NewDeviceConfig(menuName = savedApplication.getString(R.string.empty_template_name), selected = true)
        cfg.saveAsTemplate(preferences)
    }

    val newList = NewDeviceConfig.fromPreferences(preferences)
    newDeviceTemplateList.postValue(newList)
}

/**
 * Matches by menuName: deselects every selected entry and selects the one that matches.
 * newDeviceTemplateList must be loaded.
 */
fun changeDeviceSelection(newSelection: NewDeviceConfig) {
    val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)

    for (deviceConfig in newDeviceTemplateList.value!!) {
        if (deviceConfig.selected) {
            deviceConfig.deselect(preferences)
        }

        if (deviceConfig.menuName == newSelection.menuName) {
            deviceConfig.select(preferences)
        }
    }
}

/**
 * Rejects a duplicate name, then saves, adds, selects and re-posts, in the same way as
 * addMissionConfig.
 */
fun addDeviceConfig(newDeviceConfig: NewDeviceConfig): String? {
    if (newDeviceTemplateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    newDeviceTemplateList.value!!.forEach {
        if (it.menuName == newDeviceConfig.menuName) {
            return savedApplication.getString(R.string.template_already_exist)
        }
    }

    val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
    newDeviceConfig.saveAsTemplate(preferences)

    newDeviceTemplateList.value = newDeviceTemplateList.value?.plus(newDeviceConfig)

    changeDeviceSelection(newDeviceConfig)
    newDeviceTemplateList.postValue(newDeviceTemplateList.value)
    return null
}

/**
 * Overwrites the stored template with the same menuName, selects it and reloads. An unknown name
 * returns template_not_found.
 */
fun changeDeviceConfig(newDeviceConfig: NewDeviceConfig): String? {
    if (newDeviceTemplateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    // Saving changes by replacing existing template
    newDeviceTemplateList.value!!.forEach {
        if (it.menuName == newDeviceConfig.menuName) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            newDeviceConfig.saveAsTemplate(preferences)

            changeDeviceSelection(newDeviceConfig)
            getNewDeviceConfigs()
            return null
        }
    }

    return savedApplication.getString(R.string.template_not_found)
}

/**
 * Same as deleteMissionConfig, but for the "names_deviceConfig" index.
 */
fun deleteDeviceConfig(deleteMe: String): String? {
    if (newDeviceTemplateList.value == null) {
        return savedApplication.getString(R.string.mission_template_error)
    }

    if (deleteMe == savedApplication.getString(R.string.empty_template_name)) {
        return savedApplication.getString(R.string.template_empty_delete_error)
    }

    newDeviceTemplateList.value!!.forEach {
        if (it.menuName == deleteMe) {
            if (it.selected) {
                // Selected template was deleted, selecting empty one instead
                var emptyTemplate: NewDeviceConfig? = null
                newDeviceTemplateList.value!!.forEach { deviceConfig ->
                    if (deviceConfig.menuName == savedApplication.getString(R.string.empty_template_name)) {
                        emptyTemplate = deviceConfig
                    }
                }
                if (emptyTemplate == null) {
                    return savedApplication.getString(R.string.empty_template_not_found_error)
                }

                changeDeviceSelection(emptyTemplate!!)
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            val mySet = preferences.getStringSet("names_deviceConfig", null) ?: return "Weird error"

            val stringSet = mutableSetOf<String>()
            mySet.forEach{
                if (it != deleteMe) stringSet.add(it)
            }
            preferences.edit()
                .putStringSet("names_deviceConfig", stringSet)
                .apply()

            getNewDeviceConfigs()
            return null
        }
    }

    return savedApplication.getString(R.string.template_not_found)
}

fun onSetReadPasswordButtonClicked(password: String) {
    // Each setParameters call sends one code byte and then the value. Passwords take 127 bytes.
    // handleParamSetDeviceConfig only logs a failure.
    val data = byteArrayOf(0x20) + password.getByteArray(127)
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

fun onSetWritePasswordButtonClicked(password: String) {
    val data = byteArrayOf(0x21) + password.getByteArray(127)
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

fun onSetUserLabelButtonClicked(userLabel: String) {
    // The user label takes 8 bytes.
    val data = byteArrayOf(0x22) + userLabel.getByteArray(8)
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

fun onSetDisconnectAdvDuration(duration: UInt) {
    // Duration and period setters send a UInt after their code byte.
    val data = byteArrayOf(0x23) + duration.toByteArray()
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

fun onSetAutoAdvPeriod(period: UInt) {
    val data = byteArrayOf(0x29) + period.toByteArray()
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

fun onSetAutoAdvDuration(duration: UInt) {
    val data = byteArrayOf(0x26) + duration.toByteArray()
    bleManager.writeCommandWithData(Commands.setParameters, data)
}

/**
 * Nothing is updated on success. A failure is only logged.
 */
private fun handleSetDeviceConfig(result: UShort, data: ByteArray) {
    if (result.toInt() != 0) {
        Timber.e("setDeviceConfig failed; code: ${result.toString(16)}")
        return
    }
}

// #endregion

//===============================================================END MISSION PART===============================================================

//===============================================================PSSWRD PART===============================================================

// region PASSWORDS
fun onPasswordEntered(password: String): Boolean {
    // Checks the password locally against either advertised CRC. On a match it starts the key
    // exchange with genKey. On a mismatch it returns false and sends nothing.
    val crc = calcCrc(password)
    if (crc == readPasswordCrc) {
        curPassword = password
        passwordIsRestore = false
        bleManager.writeCommandWithData(Commands.genKey, byteArrayOf())
        return true
    }
    if (crc == writePasswordCrc) {
        curPassword = password
        passwordIsRestore = false
        bleManager.writeCommandWithData(Commands.genKey, byteArrayOf())
        return true
    }
    Timber.e("No match; read ${readPasswordCrc.toString(16)} write ${
        writePasswordCrc.toString(16)
    } result ${crc.toString(16)}")
    return false
}

/**
 * A restore password is not checked locally. hexPasswordToByteArray checks it in handleGetKey and
 * throws unless it is 32 hex digits.
 */
fun onRestorePasswordEntered(password: String): Boolean{
    curPassword = password
    passwordIsRestore = true
    bleManager.writeCommandWithData(Commands.genKey, byteArrayOf())
    return true
}

fun onPasswordCanceled(){
    passwordCanceled.postValue(true)
}

/**
 * Decrypts the device key with a key derived from the password. It then uses that key to encrypt
 * the password with AES-CBC and a zero IV, and sends the result as setAccess.
 */
private fun handleGetKey(result: UShort, data: ByteArray) {
    if(result.toInt() != 0) {
        Timber.e("getKey failed; code: ${result.toString(16)}")
        return
    }

    // This limit counts characters, not encoded bytes.
    if (curPassword.length > 128) {
        throw Exception("Password is too large")
    }

    val curPwdBytes: ByteArray
    if (!passwordIsRestore) {
        curPwdBytes = curPassword.toByteArray()
    } else {
        // A 32-digit hex restore password becomes 16 raw bytes.
        curPwdBytes = hexPasswordToByteArray(curPassword)
    }

    val key = if (!passwordIsRestore) {
        decryptKey(data, curPassword)
    } else {
        decryptRestoreKey(data, curPwdBytes)
    }

    // The device key decrypts to 32 bytes, so this is an AES-256 key.
    val keySpec = SecretKeySpec(key, "AES")
    val encryptCipher = Cipher.getInstance("AES/CBC/NoPadding")
    encryptCipher.init(
        Cipher.ENCRYPT_MODE,
        keySpec,
        IvParameterSpec(ByteArray(128 / 8))
    )
    // Pads the password with zeros to 128 bytes, which is a whole number of 16-byte blocks as
    // NoPadding requires. For example "abc" becomes 3 bytes plus 125 zeros, and 128 bytes are
    // sent.
    val encodedPassword = encryptCipher.doFinal(curPwdBytes + ByteArray(128 - curPwdBytes.size) { 0 })
    bleManager.writeCommandWithData(Commands.setAccess, encodedPassword)
}

/**
 * bleHandler ignores this return value. On success the command that was denied is sent again, and
 * the next reply clears isRetrying.
 */
private fun handleSetAccess(result: UShort, data: ByteArray): String?{
    if (result.toInt() != 0) {
        Timber.e("setAccess failed; code: ${
            result.toString(
                16
            )
        } ")
        return "Some error"
    }
    isRetrying = true
    if(bleManager.retryLastCommand()){
        return "Another command is running; try again later"
    }

    return null
}

/**
 * A bitwise CRC-8 that starts at 0 and processes bits lowest first. Each byte is XORed in, then
 * shifted 8 times, XORing 0x8C whenever a 1 bit leaves the register. An empty password gives 0.
 */
private fun calcCrc(password: String): UByte {
    val bytes = password.toByteArray()
    var rez = 0u.toUByte()
    bytes.forEach {
        rez = rez xor it.toUByte()
        repeat(8) {
            val carry = (rez and 0x01u).toInt() != 0
            rez = rez shr 1
            if (carry) {
                rez = rez xor 0x8Cu
            }
        }
    }
    return rez
}

/**
 * A 64-bit reflected CRC that starts with all ones and has no final XOR. It passes only when the
 * register ends at zero, which happens when the payload already carries its own CRC at the end. An
 * empty array leaves all ones and fails.
 */
private fun fn_checkReportCrc(byteArray: ByteArray): Boolean {
    var rez = 0.toULong().inv() // 0xFF...F
    for (b in byteArray) {
        rez = rez xor b.toUByte().toULong()
        repeat(8) {
            val carry = (rez and 0x01u) != 0u.toULong()
            rez = rez shr 1
            if (carry)
                rez = rez xor 0xC987AE95D76CF041u
        }
    }
    return rez == 0u.toULong()
}

/**
 * Truncates or zero-pads the password's bytes to 32, giving an AES-256 key; "secret" becomes 6
 * bytes plus 26 zeros. The device key must be exactly 32 bytes, which is two blocks.
 */
private fun decryptKey(key: ByteArray, password: String): ByteArray {
    val zeroIv = ByteArray(128 / 8)

    val passwordBytes = password.toByteArray()
    val pwdBytes: ByteArray =  if (passwordBytes.size >= 32)
        passwordBytes.copyOf(32)
    else
        passwordBytes + ByteArray(32 - passwordBytes.size) { 0 }

    val keySpec = SecretKeySpec(pwdBytes, "AES")
    val decryptionCipher = Cipher.getInstance("AES/CBC/NoPadding")
    decryptionCipher.init(
        Cipher.DECRYPT_MODE,
        keySpec,
        IvParameterSpec(zeroIv)
    )

    if (key.size != 32) {
        throw Exception("Bad key size")
    }

    return decryptionCipher.doFinal(key)
}

/**
 * Zero-pads the 16 bytes from the restore password to a 32-byte key. The encrypted key must again
 * be exactly 32 bytes.
 */
private fun decryptRestoreKey(key: ByteArray, hexPassword: ByteArray): ByteArray {
    val zeroIv = ByteArray(128 / 8)

    if (hexPassword.size > 32) {
        throw Exception("???")
    }

    val hexPwdBytes = hexPassword + ByteArray(32 - hexPassword.size) { 0 }

    val keySpec = SecretKeySpec(hexPwdBytes, "AES")
    val decryptionCipher = Cipher.getInstance("AES/CBC/NoPadding")
    decryptionCipher.init(
        Cipher.DECRYPT_MODE,
        keySpec,
        IvParameterSpec(zeroIv)
    )

    if (key.size != 32) {
        throw Exception("Bad key size")
    }

    return decryptionCipher.doFinal(key)
}

/**
 * Two hex digits make one byte, so 32 characters give 16 bytes. "0A" becomes 10 and "ff" becomes
 * -1 as a Byte. A non-hex character makes digitToInt throw.
 */
private fun hexPasswordToByteArray(password: String): ByteArray {
    if (password.length != 32) {
        throw Exception("Bad restore password length")
    }

    var result = byteArrayOf()
    for (i in 0 until password.length step 2) {
        val hi = password[i].digitToInt(16)
        val lo = password[i + 1].digitToInt(16)
        result += ((hi shl 4) + lo).toByte()
    }

    return result
}
//endregion

//=================================================END PASSWORD PART====================================================================

//region RESTART MISSION
fun restartMission(): String? {
    // Requires mission info to be loaded and missionState to be 0x03. Otherwise it returns a
    // message and sends nothing.
    if (missionInfo.value == null) {
        return savedApplication.getString(R.string.mission_downloading)
    }

    val missionState = missionInfo.value!!.missionState
    if (missionState.value == null || missionState.value != 0x03.toByte()) {
        return savedApplication.getString(R.string.no_mission_going)
    }

    val sensorInfos = missionInfo.value!!.sensorInfos
    // Pairs are (high, low). onStartMission sends second under 0x1E and first under 0x1F.
    val thresholds = sensorInfos.map {
        Pair(it.info.highAlarmThreshold.value!!, it.info.lowAlarmThreshold.value!!)
    }

    val info = missionInfo.value!!
    // Copies the running mission's fields into a new config with launch time set to now, then
    // starts it through onStartMission.
    missionConfig = NewMissionConfig(
        info.vendor.value!!,
        info.post.value!!,
        info.phone.value!!,
        info.name.value!!,
        info.shipmentNumber.value!!,
        info.email.value!!,
        info.comment.value!!,
        OffsetDateTime.now().toEpochSecond().toULong(),
        info.measurePeriod.value!!,
        info.journalVolume.value!!,
        info.isRingMode.value!!.toInt() != 0,
        thresholds,
        null
    )

    return onStartMission()
}
//#endregion

//===============================================PARAMETER GET PART============================================================

private fun handleGetParameters(result: UShort, data: ByteArray) {
    if(getParametersHandler == null) {
        Timber.e("Got getParameters answer but getParametersHandler is null")
        return
    }

    // Describes one reply entry: its code, the length of its value, whether an index byte follows
    // the code, and whether a zero byte is added after the value.
    class ParameterFormat(val code: UByte, val size: Int, val hasAnotherByte: Boolean = false, val appendZeroByte: Boolean = false)

    // Every code that can appear in a reply must be listed here, or parsing throws.
    val sizesMap = listOf(
        ParameterFormat(0x00u, 1),
        ParameterFormat(0x01u, 4),
        ParameterFormat(0x02u, 8),
        ParameterFormat(0x03u, 127, appendZeroByte = true),
        ParameterFormat(0x04u, 8),
        ParameterFormat(0x05u, 4),
        ParameterFormat(0x06u, 4),
        ParameterFormat(0x07u, 4),
        ParameterFormat(0x08u, 127, appendZeroByte = true, hasAnotherByte = true),
        ParameterFormat(0x09u, 8),
        ParameterFormat(0x0au, 4),
        ParameterFormat(0x0bu, 4),
        ParameterFormat(0x0cu, 4),
        ParameterFormat(0x0du, 4),
        ParameterFormat(0x0eu, 1),
        ParameterFormat(0x0fu, 1),
        ParameterFormat(0x10u, 4),
        ParameterFormat(0x11u, 4),
        ParameterFormat(0x12u, 4),
        ParameterFormat(0x13u, 4),
        ParameterFormat(0x14u, 1),
        ParameterFormat(0x15u, 1),
        ParameterFormat(0x16u, 1),
        ParameterFormat(0x17u, 1),
        ParameterFormat(0x18u, 1),
        ParameterFormat(0x19u, 8, hasAnotherByte = true),
        ParameterFormat(0x1au, 1, hasAnotherByte = true),
        ParameterFormat(0x1bu, 4, hasAnotherByte = true),
        ParameterFormat(0x1cu, 4, hasAnotherByte = true),
        ParameterFormat(0x1du, 4, hasAnotherByte = true),
        ParameterFormat(0x1eu, 4, hasAnotherByte = true),
        ParameterFormat(0x1fu, 4, hasAnotherByte = true),
        ParameterFormat(0x20u, 127, appendZeroByte = true),
        ParameterFormat(0x21u, 127, appendZeroByte = true),
        ParameterFormat(0x22u, 8),
        ParameterFormat(0x23u, 4),
        ParameterFormat(0x24u, 4),
        ParameterFormat(0x25u, 4),
        ParameterFormat(0x26u, 4),
        ParameterFormat(0x27u, 4),
        ParameterFormat(0x28u, 4),
        ParameterFormat(0x29u, 4),
        ParameterFormat(0x2au, 4),
        ParameterFormat(0x2bu, 4),
        ParameterFormat(0x2cu, 1),
        ParameterFormat(0x2du, 4, hasAnotherByte = true),
        ParameterFormat(0x2eu, 4, hasAnotherByte = true)
    )

    // Removes codes and index bytes and keeps only the values, in reply order. [0x0E, v] gives
    // [v]. [0x1A, idx, v] also gives [v]. A 0x03 entry gives 127 bytes plus a 0. A reply that ends
    // partway through a value throws ArrayIndexOutOfBoundsException.
    val parsedData = mutableListOf<Byte>()
    var i = 0
    while (i < data.size) {
        val code = data[i++].toUByte()
        val thing = sizesMap.firstOrNull{it.code == code} ?: throw Exception("Unknown command 0x${code.toString(16)}")

        // the extra index byte is skipped, not copied
        if (thing.hasAnotherByte) {
            i++
        }

        repeat(thing.size) {
            parsedData.add(data[i++])
        }

        if (thing.appendZeroByte) {
            parsedData.add(0)
        }
    }

    // Passes on the result code unchanged. Because codes are removed, each step reads values by
    // the order it requested them.
    getParametersHandler!!(result, parsedData.toByteArray())
}

// region DECODER
private fun handleParametersDeviceInfo(result: UShort, data: ByteArray) {
    // Stores the flattened reply as v2 device info, whatever the result code, then sends another
    // empty getParameters. handleSensorCount reads the first byte of that reply as a count.
    deviceInfo.postValue(com.evberel.auditor.ui.main.data.version2.DeviceInfo(data))

        getParametersHandler = {
                result: UShort,
                data: ByteArray -> handleSensorCount(result, data)
        }
        bleManager.writeCommandWithData(Commands.getParameters, byteArrayOf())

}

private fun handleSensorCount(result: UShort, data: ByteArray) {
    if (data.size == 0) {
        Timber.e("Bad payload size: expected 1; got ${data.size}")
        return
    }

    var request = byteArrayOf()
    // The count is a signed byte, so a value above 127 becomes negative and no sensors are
    // requested.
    val sensorCount = data[0].toInt()
    Timber.e("Sensor count $sensorCount")

    // Asks for seven index-tagged codes for each sensor. Two sensors give a 28-byte request.
    for (i in 0 until sensorCount) {
        val ind = i.toByte()
        request += byteArrayOf(0x19.toByte(), ind)
        request += byteArrayOf(0x1b.toByte(), ind)
        request += byteArrayOf(0x1c.toByte(), ind)
        request += byteArrayOf(0x1d.toByte(), ind)
        request += byteArrayOf(0x1e.toByte(), ind)
        request += byteArrayOf(0x1f.toByte(), ind)
        request += byteArrayOf(0x1a.toByte(), ind)
    }

    getParametersHandler = { result: UShort, data: ByteArray ->
        handleParametersMissionInfo(result, data)
    }
    bleManager.writeCommandWithData(Commands.getParameters, request)
}

/**
 * Stores mission info, then asks for the single 0x18 value with getSensorsInfoV2.
 * handleActualSensorCount reads that value as the count.
 */
private fun handleParametersMissionInfo(result: UShort, data: ByteArray) {
    if (result.toInt() != 0) {
        Timber.e("getMissionInfo failed; code: ${result.toString(16)}")
        return
    }

    missionInfo.postValue(MissionInfo(data))

        getParametersHandler = {
                result: UShort,
                data: ByteArray -> handleActualSensorCount(result, data)
        }
        bleManager.writeCommandWithData(Commands.getSensorsInfoV2, byteArrayOf(0x18))

}

private fun handleActualSensorCount(result: UShort, data: ByteArray) {
    if (data.size == 0) {
        Timber.e("Bad payload size: expected 1; got ${data.size}")
        return
    }

    // Starts with the 0x18 and 0x17 codes, which carry no index, then adds five index-tagged codes
    // per sensor. Three sensors give 2 + 30 = 32 bytes.
    var request = byteArrayOf(0x18, 0x17)
    val sensorCount = data[0].toInt()
    Timber.e("Actual sensor num $sensorCount")

    // In v2 the channel count comes from this reply, not from SensorsInfo.
    channelNum.postValue(sensorCount)

    for (i in 0 until sensorCount) {
        val ind = i.toByte()
        request += byteArrayOf(0x19.toByte(), ind)
        request += byteArrayOf(0x1b.toByte(), ind)
        request += byteArrayOf(0x1c.toByte(), ind)
        request += byteArrayOf(0x1d.toByte(), ind)
        request += byteArrayOf(0x1a.toByte(), ind)
    }

        getParametersHandler = {
                result: UShort,
                data: ByteArray -> handleParametersSensorsInfo(result, data)
        }
        bleManager.writeCommandWithData(Commands.getSensorsInfoV2, request)

}

/**
 * Stores sensor info, then sends one more empty getParameters, whose reply goes to
 * handleParametersDeviceConfig.
 */
private fun handleParametersSensorsInfo(result: UShort, data: ByteArray) {
    if (result.toInt() != 0x00) {
        Timber.e("getSensorsInfo failed; code: ${result.toString(16)}")
        return
    }

    sensorsInfo.postValue(SensorsInfo(data))

        getParametersHandler = {
                result: UShort,
                data: ByteArray -> handleParametersDeviceConfig(result, data)
        }

        bleManager.writeCommandWithData(Commands.getParameters, byteArrayOf())
}


/**
 * Last v2 step. Clears readingChars only when the result is 0.
 */
private fun handleParametersDeviceConfig(result: UShort, data: ByteArray) {
    if (result.toInt() != 0x00) {
        Timber.e("getDeviceConfig failed; code: ${result.toString(16)}")
        return
    }

    deviceConfig.postValue(DeviceConfig(data))

    readingChars.postValue(false)
}

/**
 * v2 result codes map to different messages than v1. Codes 0x02 and 0x03 read the parameter id
 * from data[0], so they need a non-empty payload. Success runs requestAllData again.
 */
private fun handleStartMissionV2(result: UShort, data: ByteArray) {
    if (result.toInt() != 0x00) {
        Timber.e("startMission failed; code: ${result.toString(16)}")
        when (result.toInt()) {
            0x01 -> missionStarted.postValue("Invalid param ID")
            0x02 -> missionStarted.postValue("Param ${data[0]} value is too low")
            0x03 -> missionStarted.postValue("Param ${data[0]} value is too high")
            0x07 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_sensor_has_mission))
            0x04 -> missionStarted.postValue("Not enough params to start a mission")
            0x08 -> missionStarted.postValue("Mission is already running")
            0x05 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_no_sensors))
            0x09 -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_eeprom))
            else -> missionStarted.postValue(savedApplication.getString(R.string.mission_start_error_undefined))
        }
    } else {
        missionStarted.postValue("")
        requestAllData()
    }
}

/**
 * Handles replies to every setParameters setter. Nothing changes on success.
 */
private fun handleParamSetDeviceConfig(result: UShort, data: ByteArray) {
    if (result.toInt() != 0) {
        Timber.e("setDeviceConfig failed; code: ${result.toString(16)}")
        return
    }
}
//endregion DECODER

}
