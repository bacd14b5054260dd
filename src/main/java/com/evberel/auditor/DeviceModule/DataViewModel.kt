/*
 * Runs one BLE session with a logger through a single BleConnectionManager whose replies all
 * arrive at bleHandler, which dispatches them by command code; an access-denied result starts the
 * password flow instead. After connecting, the code negotiates a protocol version and then reads
 * device, mission, sensor and config parameters in a chain. In that chain each step stores the
 * next continuation in getParametersHandler before it sends its request, and handleGetParameters
 * reshapes the reply and hands it on. Report downloads, mission starts and config writes send one
 * command each and finish in their own handlers. Results are published through the LiveData fields
 * in Messages, where "" means success and text means an error, while Flags blocks overlapping
 * reads and downloads.
 */
package com.evberel.auditor.DeviceModule

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.evberel.auditor.DeviceModule.BleConnectionManager.Commands
import com.evberel.auditor.DeviceModule.BleConnectionManager.Results
import com.evberel.auditor.DeviceModule.BleConnectionManager.Versions
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.DeviceModule.Chars.VersionChar
import com.evberel.auditor.R
import com.evberel.auditor.UnixTime
import com.evberel.auditor.getByteArray
import com.evberel.auditor.getLong
import com.evberel.auditor.getUShort
import com.evberel.auditor.min
import com.evberel.auditor.toByteArray
import com.evberel.auditor.ui.main.data.ParameterFormat
import no.nordicsemi.android.ble.PhyRequest
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * Owns the connection, the password manager and all state read from the logger, so it lives as
 * long as the session; destroy should be called to save the mission config and disconnect.
 */
class DataViewModel(private val savedApplication: Application) : AndroidViewModel(savedApplication) {
    //#############################################################################
    // #################################  INNER ERRORS   ###########################################
    private object InnerError {
        /**
         * Numeric codes that are formatted into message_innerError, so the user-visible text shows
         * which check failed; each constant is used by exactly one kind of failure below.
         */
        const val bleBusy: Int = 10
        const val bleAnswerCmd: Int = 11
        const val bleAnswerErr: Int = 12
        const val bleNoHandler: Int = 13
        const val pswManager: Int = 20

        const val reportHandler: Int = 34
        const val reportConfig: Int = 35

        const val trlStartDonload: Int = 32
        const val reportStartDonload: Int = 31
        const val invalidReportType: Int = 30

        const val missionNoData: Int = 40
    }


    //#############################################################################
    // #################################  ATTACHED MODULES   ###########################################
    private var fd_isStarted: Boolean = false
    /**
     * fd_isStarted is set only by start and is never cleared here, so a second start on the same
     * instance returns at once.
     */
    fun isStarted(): Boolean {
        return fd_isStarted;
    }

    /**
     * Shared by the read chain, the report downloads and the password cancel handler; each of them
     * sets or clears these flags to keep requests from overlapping.
     */
    val flags: Flags = Flags()

    val messages: Messages = Messages(savedApplication)


    /**
     * Stays 0 until handleGetProtocol picks the highest version both sides support.
     */
    private var fd_protocolVersion: UShort = 0u

    /**
     * Every reply from the logger, whatever command it answers, is delivered to bleHandler as a
     * command, result and data triple.
     */
    private val bleManager: BleConnectionManager =
        BleConnectionManager(savedApplication) { command: UShort, result: UShort, data: ByteArray ->
            bleHandler(
                command,
                result,
                data
            )
        }

    /**
     * The password manager writes through the same bleManager, and a cancelled or failed password
     * prompt is routed to fn_pswCancelHandler.
     */
    val pswManager: PasswordManager = PasswordManager(
        bleManager,
        onCancel = { isError: Boolean -> fn_pswCancelHandler(isError) })


    //#############################################################################
    // #################################  MISSION CONFIG   ###########################################
    fun destroy() {
        // The mission config is saved with saveIfDiff only when a mission has been read. The
        // disconnect is only enqueued and is not awaited.
        if (missionInfo.value != null) {
            missionConfig.saveIfDiff(missionInfo.value!!)
        }
        bleManager.disconnect().enqueue()
    }


    //#############################################################################
    // #################################  CHARACTERISTIC FIELDS   ###########################################
    val deviceInfo = MutableLiveData<DeviceInfo>()
    /**
     * These holders are filled by postValue at successive steps of the read chain, so observers
     * see them one by one as the replies arrive.
     */
    val missionInfo = MutableLiveData<MissionInfo>()
    val sensorsInfo = MutableLiveData<SensorsInfo>()
    val deviceConfig = MutableLiveData<DeviceConfig>()

    /**
     * Concatenates the characteristic lists of the device, mission and config holders in that
     * order. sensorsInfo is not included, an unread holder is skipped, and the result is empty
     * before any read completes.
     */
    fun getAllChars(): List<DataChar> {
        val thisList: MutableList<DataChar> = mutableListOf<DataChar>()
        if (this.deviceInfo.value != null) thisList.addAll(this.deviceInfo.value!!.charList)
        if (this.missionInfo.value != null) thisList.addAll(this.missionInfo.value!!.charList)
        if (this.deviceConfig.value != null) thisList.addAll(this.deviceConfig.value!!.charList)

        return thisList
    }


    //#############################################################################
    // #################################  REPORT FILES   ###########################################
    val reportSelected: MutableLiveData<String> = MutableLiveData<String>("pdf")

    /**
     * Each holds the saved file after a successful download. A non-null value makes the matching
     * start*Download return message_reportDownloaded instead of downloading again.
     */
    val pdfReport: MutableLiveData<File> = MutableLiveData<File>()
    val csvReport: MutableLiveData<File> = MutableLiveData<File>()
    val trlReport: MutableLiveData<File> = MutableLiveData<File>()


    //#############################################################################
    // #################################  MISSION CONFIG   ###########################################
    val missionConfig: MissionConfig = MissionConfig()


    //#############################################################################
    // #################################  MESSAGES AND FLAGS   ###########################################
    class Messages(private val fd_app: Application) {
        // These fields use one convention: "" is posted on success and error text on failure,
        // while null means nothing has been posted yet.
        val readDevice: MutableLiveData<String?> = MutableLiveData(null)

        // Both overloads post to disconnectReason; this one first resolves a string resource.
        fun disconnect(message: Int) {
            disconnect(fd_app.getString(message))
        }

        fun disconnect(message: String) {
            disconnectReason.postValue(message)
        }

        // Wraps an InnerError code in message_innerError, so the text names the failing check by
        // its number.
        fun disconnectCode(code: Int) {
            disconnectReason.postValue(fd_app.getString(R.string.message_innerError, code))
        }

        var disconnectReason: MutableLiveData<String?> = MutableLiveData(null)
        val runMission: MutableLiveData<String?> = MutableLiveData(null)
        val newDeviceConfig: MutableLiveData<String?> = MutableLiveData(null)
        val loadReport: MutableLiveData<String?> = MutableLiveData(null)
    }


    /**
     * Flags holds plain vars with no synchronization. reportDownloading blocks a second report
     * request, and readingChars blocks a second read chain. loggerLoadDone becomes true after the
     * first full read.
     */
    class Flags {
        var reportDownloading: Boolean = false
        var readingChars: Boolean = false
        var loggerLoadDone: Boolean = false
        var lowVoltageNotificationDone: Boolean = false
    }


    //#############################################################################
    // #################################  CONNECTION   ###########################################
    fun start(device: BluetoothDevice) {
        // The guard makes start one-shot, so a repeated call cannot open a second connection.
        if (this.fd_isStarted) return

        this.fd_isStarted = true

        // Connects directly, without auto-connect, allows the 1M, 2M and coded PHYs, and gives up
        // after 5000 ms. On success the getProtocol request is sent, and its reply reaches
        // handleGetProtocol through bleHandler.
        bleManager
            .connect(device)
            .useAutoConnect(false)
            .usePreferredPhy(PhyRequest.PHY_LE_1M_MASK or PhyRequest.PHY_LE_2M_MASK or PhyRequest.PHY_LE_CODED_MASK)
            .timeout(5000)
            .done { device ->
                Timber.i("Connected")

                // Request the protocol versions supported by the logger
                if (!bleManager.writeCommand(Commands.getProtocol)) {
                    // Failed to write command
                    messages.disconnectCode(InnerError.bleBusy)
                    return@done
                }
            }
            .fail { device, status ->
                Timber.e("Failed to connect; error: $status")
                // A connect failure or timeout is reported as a lost link rather than as an inner
                // error code.
                messages.disconnect(R.string.message_linkLost)
            }
            .enqueue()
    }


    /**
     * This is the first reply of the session. It must be exactly 4 bytes: the logger's minimum
     * version at offset 0 and its maximum at offset 2.
     */
    private fun handleGetProtocol(result: UShort, data: ByteArray) {
        if (result != Results.ok) {
            Timber.e("Error during protocol negotiation; result: ${result.toString(16)}")
            messages.disconnectCode(InnerError.bleAnswerErr)
            return
        }

        val supportedProtocolsSize: Int = 4
        if (data.size != supportedProtocolsSize) {
            Timber.e("Incorrect answer size during protocol negotiation")
            messages.disconnectCode(InnerError.bleAnswerErr)
            return
        }

        val minManagerVersion: UShort = Versions.protocolMinVersion
        val maxManagerVersion: UShort = Versions.protocolMaxVersion
        val minLoggerVersion: UShort = data.getUShort(0)
        val maxLoggerVersion: UShort = data.getUShort(2)

        Timber.d("Decoded min/max versions: $minLoggerVersion $maxLoggerVersion")

        // The two checks reject ranges that do not overlap. A logger whose newest version is below
        // our oldest is too old, and one whose oldest version is above our newest is too new.
        if (maxLoggerVersion < minManagerVersion) {
            messages.disconnect(R.string.message_loggerOfOldVersion)
            return
        }

        if (minLoggerVersion > maxManagerVersion) {
            messages.disconnect(R.string.message_loggerOfNewVersion)
            return
        }

        // Picks the highest version both sides support. For example, if the manager supports 1..3
        // and the logger reports 2..4, then min(4, 3) = 3 is selected.
        this.fd_protocolVersion = min(maxLoggerVersion, maxManagerVersion)
        Timber.i("Selecting protocol version ${this.fd_protocolVersion}")

        // Set the selected protocol version
        if (!bleManager.writeCommandWithData(
                Commands.setProtocol,
                this.fd_protocolVersion.toByteArray()
            )
        ) {
            // Failed to write command
            messages.disconnectCode(InnerError.bleBusy)
        }

        // CRC mode is switched on only when version 3 is selected, and it is set right after the
        // setProtocol write is queued.
        val crcMode = this.fd_protocolVersion == 3.toUShort()
        bleManager.setCrcMode(crcMode);
    }

    /**
     * A successful setProtocol reply is what starts the first parameter read chain.
     */
    private fun handleSetProtocol(result: UShort, data: ByteArray) {
        if (result != Results.ok) {
            Timber.e("Error during protocol negotiation; result: ${result.toString(16)}")
            messages.disconnectCode(InnerError.bleAnswerErr)
            return
        }

        this.readDevice()
    }


    fun readDevice() {
        // The guard keeps a second read chain from starting while one runs. Every error path in
        // the chain clears readingChars, so a later call can retry.
        if (flags.readingChars) {
            return
        }

        flags.readingChars = true

        // Codes of the device info parameters
        val mandatoryParametersBytes: ByteArray = byteArrayOf(2, 4, 15, 0, 1, 5, 6, 7, 34, 3)

        // readingChars is already set at this point. The busy path clears it again through
        // fn_sendDeviceError and posts the busy message.
        if (bleManager.isRunning) {
            fn_sendDeviceError();
            return
        }

        // The continuation must be stored before the write, because the reply goes through
        // handleGetParameters, which invokes whatever handler is current.
        getParametersHandler = { data: ByteArray -> this.handleParametersDeviceInfo(data) }
        bleManager.writeCommandWithData(
            Commands.getParameters,
            mandatoryParametersBytes
        )
    }


    /**
     * Single entry point for all replies. Access denied on any command starts the password prompt
     * and skips normal handling; the command is not retried here.
     */
    private fun bleHandler(command: UShort, result: UShort, data: ByteArray) {
        // Access denied: ask for the password
        if (result == Results.accessDenied) {
            this.pswManager.start()
            return
        }

        // Any reply other than access denied ends a pending password prompt before dispatch.
        this.pswManager.stop()

        if (command == Commands.getProtocol) {
            handleGetProtocol(result, data)
        } else if (command == Commands.setProtocol) {
            this.handleSetProtocol(result, data)

        } else if (command == Commands.genKey) {
            this.pswManager.bleAnswerHandler_getKey(result, data)
        } else if (command == Commands.setAccess) {
            this.pswManager.bleAnswerHandler_setAccess(result, data)

        } else if (command == Commands.getPdf) {
            handlePdf(result, data)
        } else if (command == Commands.getCsv) {
            handleCsv(result, data)
        } else if (command == Commands.getTrl) {
            handleTrl(result, data)

        } else if (command == Commands.getParameters || command == Commands.getSensorsInfoV2) {
            this.handleGetParameters(result, data)
        } else if (command == Commands.startMissionV2) {
            this.handleStartMissionV2(result, data)
        } else if (command == Commands.setParameters) {
            this.handleParamSetDeviceConfig(result, data)
        } else if (command == Commands.pseudoDisconnect) {
            // A pseudoDisconnect reply is treated like a lost link.
            messages.disconnect(R.string.message_linkLost)
        } else {
            // Unexpected command code
            messages.disconnectCode(InnerError.bleAnswerCmd)
        }
    }

    // *
    // Get Parameters
    // *

    private var getParametersHandler: ((data: ByteArray) -> Unit)? = null

    /**
     * Turns the logger's reply into a flat blob holding only the values and passes it to the
     * current getParametersHandler. The handler is not cleared after use, so the next step of the
     * chain sets its own.
     */
    @ExperimentalUnsignedTypes
    private fun handleGetParameters(result: UShort, data: ByteArray) {
        // A reply with no continuation set ends the read and disconnects with bleNoHandler.
        if (this.getParametersHandler == null) {
            this.flags.readingChars = false
            messages.disconnectCode(InnerError.bleNoHandler);
            Timber.e("Got getParameters answer but getParametersHandler is null")
            return
        }

        // A non-ok result ends the chain and reports the command, result and raw data to
        // readDevice.
        if (result != Results.ok) {
            this.fn_sendDeviceError(Commands.getParameters, result, data)
            return
        }

        // Make parameters blob size equal to expected
        val sizesAndZeros = listOf(
            ParameterFormat(0, 1), ParameterFormat(1, 4), ParameterFormat(2, 8), ParameterFormat(3, 127, appendZeroByte = true),
            ParameterFormat(4, 8), ParameterFormat(5, 4), ParameterFormat(6, 4), ParameterFormat(7, 4),
            ParameterFormat(8, 127, hasAnotherByte = true, appendZeroByte = true),
            ParameterFormat(9, 8), ParameterFormat(10, 4), ParameterFormat(11, 4), ParameterFormat(12, 4), ParameterFormat(13, 4),

            ParameterFormat(14, 1), ParameterFormat(15, 1), ParameterFormat(16, 4), ParameterFormat(17, 4),
            ParameterFormat(18, 4), ParameterFormat(19, 4), ParameterFormat(20, 1), ParameterFormat(21, 1),
            ParameterFormat(22, 1), ParameterFormat(23, 1), ParameterFormat(24, 1),

            ParameterFormat(25, 8, hasAnotherByte = true),
            ParameterFormat(26, 1, hasAnotherByte = true), ParameterFormat(27, 4, hasAnotherByte = true),
            ParameterFormat(28, 4, hasAnotherByte = true), ParameterFormat(29, 4, hasAnotherByte = true),
            ParameterFormat(30, 4, hasAnotherByte = true), ParameterFormat(31, 4, hasAnotherByte = true),

            ParameterFormat(32, 127, appendZeroByte = true), ParameterFormat(33, 127, appendZeroByte = true), ParameterFormat(34, 8), ParameterFormat(
            35,
            4
        ),
            ParameterFormat(36, 4), ParameterFormat(37, 4), ParameterFormat(38, 4), ParameterFormat(39, 4), ParameterFormat(40, 4), ParameterFormat(41, 4),
            ParameterFormat(42, 4), ParameterFormat(43, 4), ParameterFormat(44, 1),

            ParameterFormat(45, 4, hasAnotherByte = true), ParameterFormat(46, 4, hasAnotherByte = true)
        )

        // dataProcessed collects only value bytes, so code bytes and channel bytes are dropped and
        // only the zero padding is added.
        var dataProcessed: ByteArray = ByteArray(0);
        var index: Int = 0;

        // Each entry is a code byte, then a channel byte if hasAnotherByte is set, then size value
        // bytes. For example, [25, ch, 8 bytes] with code 25 (size 8 plus a channel byte) adds
        // just those 8 bytes, and [0, x] adds just x.
        while (index < data.size) {
            val commandCode: Byte = data[index++]
            val itemOrNull = sizesAndZeros.find { it.code == commandCode };
            if (itemOrNull == null) {
                // A code missing from the table aborts the parse with an exception, because the
                // size of the next value is then unknown.
                throw Exception("Unknown command 0x${commandCode.toUByte().toString(16)}")
            }

            val size = itemOrNull.size
            // Skip the extra (channel) byte
            if (itemOrNull.hasAnotherByte) {
                // The channel byte is skipped without being copied; the continuation relies on
                // request order to know which channel a value belongs to.
                index++
            }

            for (indexIterator in 0 until size) {
                dataProcessed += data[index++]
            }

            // For codes marked appendZeroByte, a zero byte is added after the value. A 127-byte
            // value such as code 3 therefore takes 128 bytes in the blob.
            if (itemOrNull.appendZeroByte) {
                dataProcessed += 0.toByte();
            }
        }

        // The blob is handed on in the same order as the codes appeared in the reply.
        getParametersHandler!!.invoke(dataProcessed)
    }


    // * DEVICE INFO */
    var newDeviceConfig: NewDeviceConfig? = null


    /**
     * First step after readDevice. It validates the device-info blob, publishes it, then requests
     * code 24 alone so the next step gets the channel count.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleParametersDeviceInfo(data: ByteArray) {
        // Stage 1 reports the received size against DeviceInfo's expected size and stops the
        // chain.
        if (data.size != DeviceInfo.Static.expectedSize()) {
            fn_sendDeviceError(1, data.size, DeviceInfo.Static.expectedSize())
            return
        }

        // DeviceInfo is published before the next request is sent, so it is already posted even if
        // the following step fails.
        this.deviceInfo.postValue(DeviceInfo(data))

        if (bleManager.isRunning) {
            fn_sendDeviceError();
            return
        }

        // handleSensorCount reads data[0] of this reply as the number of channels.
        this.getParametersHandler = { data: ByteArray -> this.handleSensorCount(data) }
        bleManager.writeCommandWithData(
            Commands.getParameters,
            byteArrayOf(
                24
            )
        )
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleSensorCount(data: ByteArray) {
        // Stage 2: an empty reply carries no count, so the chain stops.
        if (data.size == 0) {
            fn_sendDeviceError(2, data.size)
            return;
        }

        // The count is a signed Byte. A value above 127 becomes negative in toInt, and the loop
        // then adds no per-channel codes.
        val channelsCount = data[0]

        // Code 24 is asked for again first. Its value is 1 byte, so the processed reply starts
        // with the channel count, which handleParametersMissionInfo passes to MissionInfo's
        // expectedSize.
        var byteList: ByteArray = byteArrayOf(
            24, 8,
            0, 8,
            1, 8,
            2, 8,
            3, 8,
            4, 8,
            5, 8,
            6, 9,
            10, 16,
            17, 13,
            18, 19,
            14, 20,
            15, 22,
            11, 12,
        )


        // Each channel adds 7 code/channel pairs, which is 14 bytes. The fixed part is 28 bytes,
        // so 2 channels give a 56-byte request.
        for (channel in 0 until channelsCount.toInt()) {
            val ch: Byte = channel.toByte()

            // Per-channel parameter codes, each followed by the channel index
            byteList += byteArrayOf(
                25,
                ch,

                26,
                ch,

                27,
                ch,

                28,
                ch,

                29,
                ch,

                30,
                ch,

                31,
                ch
            );
        }


        if (bleManager.isRunning) {
            fn_sendDeviceError();
            return
        }

        // The mission-info reply goes to handleParametersMissionInfo.
        this.getParametersHandler = { data: ByteArray -> this.handleParametersMissionInfo(data) }
        bleManager.writeCommandWithData(
            Commands.getParameters,
            byteList
        )
    }

    /* MISSION INFO */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleParametersMissionInfo(data: ByteArray) {
        // The expected size depends on the channel count at data[0]. An empty blob is checked as
        // if it had 0 channels, so it fails only if that size is non-zero.
        val expectedSize = MissionInfo.Static.expectedSize(if (data.size == 0) 0.toUByte() else data[0].toUByte())
        if (data.size != expectedSize) {
            fn_sendDeviceError(3, data.size, expectedSize)
            return
        }

        // MissionInfo is published before the sensor query, so it is already posted even if a
        // later step fails.
        this.missionInfo.postValue(MissionInfo(data))

        val mandatoryParametersBytes: ByteArray = byteArrayOf(
            24,
        )

        if (bleManager.isRunning) {
            fn_sendDeviceError();
            return
        }

        // This step switches to getSensorsInfoV2 and again asks only for code 24, this time to get
        // the count used by the sensors query.
        this.getParametersHandler = { data: ByteArray -> this.handleActualSensorCount(data) }
        bleManager.writeCommandWithData(
            Commands.getSensorsInfoV2,
            mandatoryParametersBytes
        )
    }

    /* ACTUAL SENSORS INFO */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleActualSensorCount(data: ByteArray) {
        // Stage 4: an empty reply ends the chain, just as in handleSensorCount.
        if (data.size == 0) {
            fn_sendDeviceError(4, data.size)
            return;
        }

        val channelsCount = data[0]

        // The 1-byte value of code 24 comes first again, so SensorsInfo's expectedSize can read
        // the channel count from data[0] of the reply.
        var byteList: ByteArray = byteArrayOf(
            24,

            23,

            13,
        )


        // Each channel adds 7 code/channel pairs (14 bytes) to the 3 fixed codes.
        for (channel in 0 until channelsCount.toInt()) {
            val ch: Byte = channel.toByte()

            // Per-channel parameter codes, each followed by the channel index
            byteList += byteArrayOf(
                25,
                ch,

                26,
                ch,

                27,
                ch,

                28,
                ch,

                29,
                ch,

                28,
                ch,

                29,
                ch,
            )
        }


        if (bleManager.isRunning) {
            fn_sendDeviceError();
            return
        }

        this.getParametersHandler = { data: ByteArray -> this.handleParametersSensorsInfo(data) }
        bleManager.writeCommandWithData(
            Commands.getSensorsInfoV2,
            byteList
        )
    }

    /* SENSORS INFO */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleParametersSensorsInfo(data: ByteArray) {
        // Stage 5 checks the sensor blob against a size derived from its own first byte, like the
        // mission step.
        val expectedSize = SensorsInfo.Static.expectedSize(if (data.size == 0) 0.toUByte() else data[0].toUByte())
        if (data.size != expectedSize) {
            fn_sendDeviceError(5, data.size, expectedSize)
            return
        }

        // SensorsInfo is published before the config request is sent.
        this.sensorsInfo.postValue(SensorsInfo(data))

        // Codes of the device config parameters
        val mandatoryParametersBytes: ByteArray = byteArrayOf(
            32,
            33,
            35,
            38,
            41,
        )

        // Same busy check as the earlier steps: if a request is running, the chain stops with the
        // busy message.
        if (bleManager.isRunning) {
            this.fn_sendDeviceError();
            return
        }

        // The last step of the chain reads the device config codes.
        this.getParametersHandler = { data: ByteArray -> this.handleParametersDeviceConfig(data) }
        bleManager.writeCommandWithData(
            Commands.getParameters,
            mandatoryParametersBytes
        )
    }


    /**
     * Final step of the chain. It validates and publishes the config, clears readingChars and
     * posts "" to readDevice to signal completion.
     */
    @OptIn(ExperimentalUnsignedTypes::class)
    fun handleParametersDeviceConfig(data: ByteArray) {
        if (data.size != DeviceConfig.Static.expectedSize()) {
            fn_sendDeviceError(6, data.size, DeviceConfig.Static.expectedSize())
            return
        }

        this.deviceConfig.postValue(DeviceConfig(data))

        // The mission config is seeded from the read mission only on the first full read; later
        // reads, such as those after a mission start or config write, leave the user's edits
        // alone.
        if (!flags.loggerLoadDone) {
            val mission = missionInfo.value
            if (mission != null) {
                this.missionConfig.setToSelectedState(mission);
            }
        }

        // readingChars is cleared only after loggerLoadDone is set, so a new readDevice started
        // from an observer already sees the load as done.
        flags.loggerLoadDone = true
        flags.readingChars = false

        // "" on readDevice tells observers the whole chain finished without error.
        messages.readDevice.postValue("")
    }

    /**
     * All three overloads end the read chain: they clear readingChars and post text to readDevice.
     * This one is used when the manager is busy.
     */
    fun fn_sendDeviceError() {
        this.flags.readingChars = false
        messages.readDevice.postValue(
            savedApplication.getString(R.string.message_bleBusy)
        )
    }

    @Throws(IOException::class)
    @OptIn(ExperimentalUnsignedTypes::class)
    fun fn_sendDeviceError(command: UShort, result: UShort, data: ByteArray) {
        this.flags.readingChars = false
        // Each data byte is shown in hex and the bytes are separated by commas. The command and
        // result are printed in decimal.
        val dataString = data.joinToString(", ") { it.toString(16) }
        messages.readDevice.postValue(
            "${savedApplication.getString(R.string.message_error)} Cmd(${command}) Ans(${result}) Data(${dataString})"
        )
    }


    /**
     * stage says which step failed. For example, stage 3 with 10 bytes received against 12
     * expected gives "St(3) Size(10of12)".
     */
    fun fn_sendDeviceError(stage: Int, resultSize: Int, expectedSize: Int? = null) {
        this.flags.readingChars = false

        val expectedSizeStr: String;
        if (expectedSize != null) {
            expectedSizeStr = "of${expectedSize}"
        } else {
            expectedSizeStr = ""
        }

        messages.readDevice.postValue(
            "${savedApplication.getString(R.string.message_error)} St($stage) Size($resultSize$expectedSizeStr)"
        )
    }


    // * DOWNLOAD REPORT */
    @ExperimentalUnsignedTypes
    fun startReportDownload(cfg: ReportConfig? = null): String? {
        // Dispatches on the selected report type. A null result means the request was sent, and a
        // String is a message for the user; an unknown type gives invalidReportType.
        when (this.reportSelected.value) {
            "pdf" -> return startPdfDownload(cfg)
            "csv" -> return startCsvDownload(cfg)
            "trl" -> return startTrlDownload()
        }

        return this.savedApplication.getString(R.string.message_innerError, InnerError.invalidReportType)
    }


    @ExperimentalUnsignedTypes
    fun startPdfDownload(cfg: ReportConfig? = null): String? {
        if (this.pdfReport.value != null) {
            return savedApplication.getString(R.string.message_reportDownloaded)
        }

        if (flags.reportDownloading) {
            return savedApplication.getString(R.string.message_reportDownloading)
        }

        val m = this.missionInfo.value;

        if (m == null) {
            return savedApplication.getString(R.string.message_innerError, InnerError.reportStartDonload)
        }

        // Without a caller config, a default one is used, and its time zone is taken from the
        // phone only when it matches the mission's launch zone.
        val config = cfg ?: ReportConfig();
        var bytes = config.genBlePayload(m);
        // An empty payload means the phone and launch time zones differed. A default config
        // retries with the phone zone that genBlePayload just recorded. A caller-supplied config
        // fails with reportHandler.
        if (bytes.size == 0) {
            if (cfg == null) {
                config.timeZone = config.applicationTimeZone;
                bytes = config.genBlePayload(m);
                if (bytes.size == 0) {
                    return savedApplication.getString(R.string.message_innerError, InnerError.reportConfig)
                }
            } else {
                return savedApplication.getString(R.string.message_innerError, InnerError.reportHandler)
            }
        }

        if (!bleManager.writeCommandWithData(Commands.getPdf, bytes)) {
            return savedApplication.getString(R.string.message_bleBusy)
        }

        // The flag is set only after the write is queued, so a busy link does not leave it stuck.
        this.flags.reportDownloading = true;
        return null
    }

    @ExperimentalUnsignedTypes
    private fun startCsvDownload(cfg: ReportConfig? = null): String? {
        if (this.csvReport.value != null) {
            return savedApplication.getString(R.string.message_reportDownloaded)
        }

        if (flags.reportDownloading) {
            return savedApplication.getString(R.string.message_reportDownloading)
        }

        val m = this.missionInfo.value;
        if (m == null) {
            return savedApplication.getString(R.string.message_innerError, InnerError.reportStartDonload)
        }

        val config = cfg ?: ReportConfig();
        var bytes = config.genBlePayload(m);
        if (bytes.size == 0) {
            if (cfg == null) {
                config.timeZone = config.applicationTimeZone;
                bytes = config.genBlePayload(m);
                if (bytes.size == 0) {
                    return savedApplication.getString(R.string.message_innerError, InnerError.reportConfig)
                }
            } else {
                return savedApplication.getString(R.string.message_innerError, InnerError.reportHandler)
            }
        }

        if (!bleManager.writeCommandWithData(Commands.getCsv, bytes)) {
            return savedApplication.getString(R.string.message_bleBusy)
        }

        this.flags.reportDownloading = true
        return null
    }


    @ExperimentalUnsignedTypes
    private fun startTrlDownload(): String? {
        if (this.trlReport.value != null) {
            return savedApplication.getString(R.string.message_reportDownloaded)
        }

        // LiveData.isInitialized is true once any value has been set, so the version check runs
        // only after device info has been read.
        if (!this.deviceInfo.isInitialized || this.deviceInfo.value!!.version.value == null) {
            return savedApplication.getString(R.string.message_innerError, InnerError.trlStartDonload)
        }

        val actualVersion = this.deviceInfo.value!!.version
        val expectedVersion = VersionChar(DataChar.Keys.Version, 204.toUInt())
        if (actualVersion.rawValue!! < expectedVersion.rawValue!!) {
            return savedApplication.getString(
                R.string.message_necessaryVersion,
                expectedVersion.value,
                actualVersion.value
            )
        }

        // Unlike pdf and csv, the version check here runs before the in-progress check.
        if (flags.reportDownloading) {
            return savedApplication.getString(R.string.message_reportDownloading)
        }

        if (!bleManager.writeCommand(Commands.getTrl)) {
            return savedApplication.getString(R.string.message_bleBusy)
        }

        this.flags.reportDownloading = true
        return null
    }


    /**
     * A report is accepted only with an ok result and a CRC that checks to zero. Either way
     * reportDownloading is cleared and the type reselected, and "" or error text goes to
     * loadReport.
     */
    private fun handlePdf(result: UShort, data: ByteArray) {
        var error: Boolean = false

        if (result != Results.ok) {
            error = true
        } else if (!fn_checkReportCrc(data)) {
            error = true
        }

        if (!error) {
            // The file is stored with a direct value assignment rather than postValue, so it is
            // visible as soon as this handler returns.
            this.pdfReport.value = saveReport(data, "pdf");
        } else {
            Timber.e("getPdf failed; code: ${result.toString(16)}")
        }

        this.flags.reportDownloading = false
        this.reportSelected.postValue("pdf")
        this.messages.loadReport.postValue(
            if (error) {
                savedApplication.getString(R.string.message_reportDownloadError)
            } else {
                ""
            }
        )
    }


    /**
     * Same flow as handlePdf, saving under the csv extension.
     */
    @ExperimentalUnsignedTypes
    private fun handleCsv(result: UShort, data: ByteArray) {
        var error: Boolean = false

        if (result != Results.ok) {
            error = true
        } else if (!fn_checkReportCrc(data)) {
            error = true
        }

        if (!error) {
            this.csvReport.value = saveReport(data, "csv");
        } else {
            Timber.e("getCsv failed; code: ${result.toString(16)}")
        }

        this.flags.reportDownloading = false
        this.reportSelected.postValue("csv")
        this.messages.loadReport.postValue(
            if (error) {
                savedApplication.getString(R.string.message_reportDownloadError)
            } else {
                ""
            }
        )
    }


    /**
     * Same flow as handlePdf, but the file is saved with the extension "bereg" while
     * reportSelected is set to "trl".
     */
    @ExperimentalUnsignedTypes
    private fun handleTrl(result: UShort, data: ByteArray) {
        var error: Boolean = false;

        if (result != Results.ok) {
            error = true
        } else {
            if (!fn_checkReportCrc(data)) {
                error = true
            }
        }

        if (!error) {
            this.trlReport.value = saveReport(data, "bereg");
        } else {
            Timber.e("getTrl failed; code: ${result.toString(16)}")
        }

        this.flags.reportDownloading = false
        this.reportSelected.postValue("trl")
        this.messages.loadReport.postValue(
            if (error) {
                savedApplication.getString(R.string.message_reportDownloadError)
            } else {
                ""
            }
        )
    }

    /**
     * The file name is the local time formatted as yyyy.MM.dd-HH.mm, an underscore, the device
     * serial and the extension. Two reports of one type saved in the same minute share a name, and
     * the later write overwrites the file.
     */
    private fun saveReport(report: ByteArray, type: String): File {
        val formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH.mm")
        val dateString = LocalDateTime.now()
            .format(formatter)
            .toString()

        val fileName = "${dateString}_${deviceInfo.value!!.serial.value}.${type}"
        val file = File(savedApplication.getExternalFilesDir(null), fileName)

        FileOutputStream(file).use {
            it.write(report)
        }

        return file;
    }

    // CRC-64 over the whole report (CRC included); a valid report yields zero
    private fun fn_checkReportCrc(data: ByteArray): Boolean {
        // This is a bit-reflected CRC: the register starts at all ones and each byte is xored into
        // the low bits. Each of the 8 shifts right xors in the polynomial when the dropped bit was
        // 1, and there is no final xor.
        var dataCrc: ULong = 0xFFFFFFFFFFFFFFFFUL
        for (byte in data) {
            dataCrc = dataCrc xor byte.toUByte().toULong()
            for (_i in 0..7) {
                val tmp = dataCrc and 1UL
                dataCrc = dataCrc shr 1
                if (tmp != 0UL) {
                    dataCrc = dataCrc xor 0xc987ae95d76cf041UL
                }
            }
        }

        return (dataCrc == 0UL)
    }


    // * RESTART MISSION */
    fun restartMission(): String? {
        // Restarts with the settings of the last read mission, timed to start now in that
        // mission's launch time zone, and mapped onto the channels the device currently has.
        val previousMission = this.missionInfo.value
        val sensors = this.sensorsInfo.value

        if (previousMission == null || sensors == null) {
            return savedApplication.getString(R.string.message_innerError, InnerError.missionNoData)
        }

        val missionState = previousMission.missionState;
        // A raw mission state of 0 gives message_noDataToStartMission instead of a restart.
        if (missionState.rawValue == 0.toUByte()) {
            return savedApplication.getString(R.string.message_noDataToStartMission)
        }

        // A new MissionConfig is used, so the user's missionConfig stays unchanged.
        val missionTemplate = MissionConfig();
        missionTemplate.set(previousMission);

        missionTemplate.startMode = MissionConfig.StartMode.dateTime;
        val startTime = UnixTime()
        startTime.setGlobalUnix(
            OffsetDateTime.now().toEpochSecond(),
            previousMission.launchTime.unixTime.timeZone()
        );
        missionTemplate.dateTime = startTime

        // If the previous mission's channels cannot be mapped onto the current sensors, the
        // restart is refused with message_missionChannelsDiff.
        val packedChannelsSuccessfully = missionTemplate.overlayDeviceCurrentChannels(sensors);
        if (!packedChannelsSuccessfully) {
            return savedApplication.getString(R.string.message_missionChannelsDiff)
        }

        return startMission(missionTemplate)
    }


    // * START MISSION */
    fun startMission(cfg: MissionConfig): String? {
        // Returns null once the command is queued. The result arrives later in
        // handleStartMissionV2, and an empty payload is refused before anything is sent.
        val bytes = cfg.toBlePayload()
        if (bytes.size == 0) {
            return this.savedApplication.getString(R.string.message_noData)
        }

        if (!this.bleManager.writeCommandWithData(Commands.startMissionV2, bytes)) {
            return this.savedApplication.getString(R.string.message_bleBusy)
        }

        return null
    }


    @ExperimentalUnsignedTypes
    private fun handleStartMissionV2(result: UShort, data: ByteArray) {
        // Maps failure codes to messages, and posts the chosen text to runMission. Several cases
        // use fixed English strings instead of resources.
        if (result != Results.ok) {
            Timber.e("startMission failed; code: ${result.toString(16)}")

            val errorMessage = when (result) {
                Results.eeprom -> {
                    savedApplication.getString(R.string.mission_start_error_eeprom)
                }

                Results.missionExternLog -> {
                    savedApplication.getString(R.string.mission_start_error_sensor_has_mission)
                }

                Results.missionIsRun -> {
                    "Denied! Mission is running"
                }

                Results.missionNoChannels -> {
                    savedApplication.getString(R.string.mission_start_error_no_sensors)
                }

                Results.invalidId -> {
                    "Invalid param ID"
                }

                Results.valueTooHigh -> {
                    // For valueTooHigh, data holds the id of the rejected parameter.
                    fn_newMission_stringify_valueTooHigh(data)
                }

                Results.valueTooLow -> {
                    "Param ${data[0]} value is too low"
                }

                Results.missionNotEnough -> {
                    "Not enough params to start a mission"
                }

                else -> {
                    savedApplication.getString(R.string.mission_start_error_undefined)
                }
            }

            this.messages.runMission.postValue(errorMessage)
            return
        }

        // On success the device is read again, so the published mission data reflects the new
        // mission.
        this.messages.runMission.postValue("");
        this.readDevice();
    }

    @ExperimentalUnsignedTypes
    private fun fn_newMission_stringify_valueTooHigh(data: ByteArray): String {
        // Parameter 9 carries the maximal allowed start time
        if (data.size != 9 ||
            data[0] != 9.toByte()
        ) {
            return "Param ${data[0]} value is too high"
        }

        val maximalUnixTime: ULong = data.getLong(1).toULong();
        // The limit is shown in the time zone of the user's chosen start time when it is valid,
        // and otherwise in the phone's current zone.
        val timezoneSource = if (this.missionConfig.dateTime.isValid) {
            this.missionConfig.dateTime
        } else {
            UnixTime(OffsetDateTime.now())
        }

        val maximalTime = UnixTime()
        maximalTime.setGlobalUnix(
            maximalUnixTime.toLong(),
            timezoneSource.timeZone()
        )

        return savedApplication.getString(R.string.message_maxStartDt) + "\n${maximalTime.toString()}"
    }


    // * SET DEVICE CONFIG */
    fun setDeviceConfig() {
        // The busy check runs before the config check, so a busy link reports busy even when there
        // is nothing to write.
        if (bleManager.isRunning) {
            this.messages.newDeviceConfig.postValue(
                this.savedApplication.getString(R.string.message_bleBusy)
            )
            return
        }

        val _config = this.newDeviceConfig
        if (_config == null) {
            this.messages.newDeviceConfig.postValue(
                this.savedApplication.getString(R.string.message_noData)
            );
            return
        }

        // Each present field adds its code and then a fixed-width value. Passwords take 127 bytes
        // and the label 8, so a config with only a user label gives a 9-byte payload. With no
        // fields set, an empty payload is still sent.
        var bytes: ByteArray = byteArrayOf()

        if (_config.readPassword != null) {
            bytes += byteArrayOf(32)
            bytes += _config.readPassword!!.getByteArray(127)
        }

        val writePsw = _config.writePassword
        if (writePsw != null) {
            bytes += byteArrayOf(33)
            bytes += writePsw.getByteArray(127)
        }

        if (_config.userLabel != null) {
            bytes += byteArrayOf(34)
            bytes += _config.userLabel!!.getByteArray(8)
        }

        if (_config.disconnectAdvDuration != null) {
            bytes += byteArrayOf(35)
            bytes += _config.disconnectAdvDuration!!.toByteArray()
        }

        if (_config.autoAdvDuration != null) {
            bytes += byteArrayOf(38)
            bytes += _config.autoAdvDuration!!.toByteArray()
        }

        if (_config.autoAdvPeriod != null) {
            bytes += byteArrayOf(41)
            bytes += _config.autoAdvPeriod!!.toByteArray()
        }

        if (!bleManager.writeCommandWithData(Commands.setParameters, bytes)) {
            this.messages.newDeviceConfig.postValue(
                this.savedApplication.getString(R.string.message_bleBusy)
            )
        }
    }


    /**
     * On ok, the password manager is told the new read and write passwords, which may be null,
     * then the device is read again. Any other result posts message_error.
     */
    private fun handleParamSetDeviceConfig(result: UShort, data: ByteArray) {
        if (result == Results.ok) {
            val _config = this.newDeviceConfig
            if (_config != null) {
                this.pswManager.setNewCurrentPasswords(_config.readPassword, _config.writePassword);
            }

            this.messages.newDeviceConfig.postValue("");
            readDevice()
        } else {
            this.messages.newDeviceConfig.postValue(
                this.savedApplication.getString(R.string.message_error)
            )
        }
    }


    /**
     * Called when the password prompt is cancelled or fails. Before the first full load the
     * session cannot continue, so this disconnects with an empty reason. After that it clears the
     * state of whichever command was denied.
     */
    fun fn_pswCancelHandler(isError: Boolean) {
        if (!this.flags.loggerLoadDone) {
            this.messages.disconnect("")
            return
        }

        val textError: String = savedApplication.getString(R.string.message_innerError, InnerError.pswManager)
        val textDenied: String = savedApplication.getString(R.string.message_accessDenied)

        val lastCommand = this.bleManager.lastCommand
        // For report downloads, the flag is cleared and the type reselected, but text is posted
        // only when isError is true. A plain denial posts nothing to loadReport.
        if (lastCommand == Commands.getPdf) {
            this.flags.reportDownloading = false
            this.reportSelected.postValue("pdf")
            if (isError) {
                this.messages.loadReport.postValue(textError)
            }
        } else if (lastCommand == Commands.getCsv) {
            this.flags.reportDownloading = false
            this.reportSelected.postValue("csv")
            if (isError) {
                this.messages.loadReport.postValue(textError)
            }
        } else if (lastCommand == Commands.getTrl) {
            this.flags.reportDownloading = false
            this.reportSelected.postValue("trl")
            if (isError) {
                this.messages.loadReport.postValue(textError)
            }
        } else if (lastCommand == Commands.startMissionV2) {
            this.messages.runMission.postValue(
                if (isError) {
                    textError
                } else {
                    textDenied
                }
            )
        } else if (lastCommand == Commands.setParameters) {
            this.messages.newDeviceConfig.postValue(
                if (isError) {
                    textError
                } else {
                    textDenied
                }
            )
        }

        // This check is separate from the lastCommand branches, so a denial during the read chain
        // also ends that chain.
        if (this.flags.readingChars) {
            this.flags.readingChars = false
            this.messages.readDevice.postValue(
                if (isError) {
                    textError
                } else {
                    textDenied
                }
            )
        }
    }


    /**
     * Builds the 9-byte report request. A null begin or count falls back to the default, and a
     * null timeZone means the phone zone is used only when it matches the mission's.
     */
    class ReportConfig(var timeZone: Byte? = null, var begin: UInt? = null, var count: UInt? = null) {
        var applicationTimeZone: Byte? = null;
        var deviceTimeZone: Byte? = null;

        @ExperimentalUnsignedTypes
        fun genBlePayload(m: MissionInfo): ByteArray {
            var timeZone = this.timeZone
            if (timeZone == null) {
                this.applicationTimeZone = UnixTime(OffsetDateTime.now()).timeZone()
                this.deviceTimeZone = m.launchTime.unixTime.timeZone();

                // A mismatch returns an empty array with both zones recorded. startPdfDownload and
                // startCsvDownload then retry with timeZone set to applicationTimeZone.
                if ((this.applicationTimeZone?.toInt() != this.deviceTimeZone?.toInt())) {
                    return byteArrayOf()
                }

                timeZone = this.applicationTimeZone;
            }

            // The payload is 9 bytes: begin (4), count (4), time zone (1). The defaults are begin
            // 0 and count UInt.MAX_VALUE.
            var bytes = (this.begin ?: 0.toUInt()).toByteArray()
            // A null count becomes UInt.MAX_VALUE and a null begin becomes 0, so by default the
            // whole report is requested from the start.
            bytes += (this.count ?: UInt.MAX_VALUE).toByteArray()
            bytes += timeZone!!

            return bytes
        }
    }
}
