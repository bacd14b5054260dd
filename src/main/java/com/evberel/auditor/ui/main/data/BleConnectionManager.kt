/*
 * Runs a request/answer command exchange with a device over one BLE GATT service that has four
 * characteristics. A command optionally writes a payload to the command-data characteristic and
 * then writes the two-byte command code to the command characteristic. The device streams answer
 * bytes as notifications on the answer-data characteristic, and GattCallback collects them. A
 * later notification on the answer characteristic carries the result and command codes and ends
 * the exchange: both codes and the collected bytes go to dataHandler. The commandRunning flag lets
 * the three write methods start only one exchange at a time, and the last ordinary command is kept
 * so retryLastCommand can resend it.
 */
package com.evberel.auditor.ui.main.data

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.evberel.auditor.getUShort
import com.evberel.auditor.toByteArray
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.WriteProgressCallback
import timber.log.Timber

/**
 * dataHandler gets (command, result, payload) for each answer notification, and gets
 * (pseudoDisconnect, ok, empty array) when the services are invalidated.
 */
class BleConnectionManager(context: Context, private val dataHandler: (command: UShort, result: UShort, bytes: ByteArray) -> Unit) : BleManager(context) {
    /**
     * The four characteristics are looked up in isRequiredServiceSupported and set back to null in
     * onServicesInvalidated.
     */
    private var commandChar: BluetoothGattCharacteristic? = null
    private var answerChar: BluetoothGattCharacteristic? = null
    private var commandDataChar: BluetoothGattCharacteristic? = null
    private var answerDataChar: BluetoothGattCharacteristic? = null
    /**
     * Set when a command is written and cleared when the answerChar notification arrives, a write
     * fails or the services go away.
     */
    private var commandRunning = false
    /**
     * Holds the target of retryLastCommand. It starts as 0xFFFF with an empty payload, so a retry
     * before any recorded command sends those values.
     */
    private var lastCommand: UShort = 0xFFFFu
    private var lastData: ByteArray = byteArrayOf()

    object Versions {
        const val protocolMinVersion: UShort = 0x1u
        const val protocolMaxVersion: UShort = 0x2u
    }

    object PasswordType {
        const val readPassword: UByte = 0x1u
        const val writePassword: UByte = 0x2u
        const val restorePassword: UByte = 0x3u
    }

    /**
     * Result codes read from the first two bytes of an answer notification. The general codes
     * count down from 0xFFFF. The mission codes start at 1 and overlap, so a value only has
     * meaning together with its command and protocol version. For example, 0x6 is
     * mission_sensor_has_mission in the deprecated set but missionClockNotSetV2 in the current
     * set.
     */
    object Results {
        const val ok: UShort = 0x0u
        const val protocolNotSet: UShort = 0xFFFFu
        const val unknownCmd: UShort = 0xFFFEu
        const val accessDenied: UShort = 0xFFFDu
        const val invalidDataSize: UShort = 0xFFFCu
        const val unknownError: UShort = 0xFFFBu
        const val unsubscribe: UShort = 0xFFFAu

        @Deprecated("Old version")
        const val mission_clock_not_set: UShort = 0x1u

        @Deprecated("Old version")
        const val mission_bad_param: UShort = 0x2u

        @Deprecated("Old version")
        const val mission_launch_too_far: UShort = 0x3u

        @Deprecated("Old version")
        const val mission_journal_too_big: UShort = 0x4u

        @Deprecated("Old version")
        const val mission_unknown_sensor: UShort = 0x5u

        @Deprecated("Old version")
        const val mission_sensor_has_mission: UShort = 0x6u

        @Deprecated("Old version")
        const val mission_sensor_not_found: UShort = 0x7u

        @Deprecated("Old version")
        const val mission_eeprom_error: UShort = 0x8u

        const val missionInvalidId: UShort = 0x1u
        const val missionParamValueTooLow: UShort = 0x2u
        const val missionParamValueTooHigh: UShort = 0x3u
        const val missionNotEnoughParams: UShort = 0x4u
        const val missionNoChannels: UShort = 0x5u
        const val missionClockNotSetV2: UShort = 0x6u
        const val missionSensorHasMissionV2: UShort = 0x7u
        const val missionAlreadyStarted: UShort = 0x8u
        const val missionEepromErrorV2: UShort = 0x9u
    }

    /**
     * Two-byte codes written to the command characteristic and echoed back in bytes 2–3 of the
     * answer notification.
     */
    object Commands {
        const val none: UShort = 0x0u
        const val erase: UShort = 0x1u

        const val getProtocol: UShort = 0x2u
        const val setProtocol: UShort = 0x3u
        const val genKey: UShort = 0x4u
        const val setAccess: UShort = 0x5u

        @Deprecated("Old protocol")
        const val setDateTime: UShort = 0x6u

        @Deprecated("Old protocol")
        const val getDeviceInfo: UShort = 0x7u

        @Deprecated("Old protocol")
        const val getMissionInfo: UShort = 0x8u

        @Deprecated("Old protocol")
        const val getSensorsInfo: UShort = 0x9u

        @Deprecated("Old protocol")
        const val getDeviceConfig: UShort = 0xAu

        @Deprecated("Old protocol")
        const val setDeviceConfig: UShort = 0xBu

        @Deprecated("Old protocol")
        const val getMissionConfig: UShort = 0xCu

        @Deprecated("Old protocol")
        const val startMission: UShort = 0xDu
        const val stopMission: UShort = 0xEu
        const val clearMission: UShort = 0xFu
        const val getTrl: UShort = 0x10u
        const val getPdf: UShort = 0x11u
        const val getCsv: UShort = 0x12u
        const val getLog: UShort = 0x13u
        const val getParameters: UShort = 0x15u
        const val setParameters: UShort = 0x16u
        const val getSensorsInfoV2: UShort = 0x17u
        const val startMissionV2: UShort = 0x18u
        /**
         * In this class, pseudoDisconnect is only passed to dataHandler from
         * onServicesInvalidated, so a disconnect arrives through the same path as a command
         * answer.
         */
        const val pseudoDisconnect: UShort = 0xC8u
    }

    @Suppress("MemberVisibilityCanBePrivate")
    private object Uuids {
        /**
         * All five UUIDs share the same suffix and differ only in their first group (1 to 5).
         */
        val serviceUuid: UUID = UUID.fromString("00000001-010a-efde-1523-785feabcd123")
        val commandUuid: UUID = UUID.fromString("00000002-010a-efde-1523-785feabcd123")
        val answerUuid: UUID = UUID.fromString("00000003-010a-efde-1523-785feabcd123")
        val commandDataUuid: UUID = UUID.fromString("00000004-010a-efde-1523-785feabcd123")
        val answerDataUuid: UUID = UUID.fromString("00000005-010a-efde-1523-785feabcd123")
    }

    private inner class GattCallback : BleManagerGattCallback() {
        /**
         * Answer-data bytes collected since the last answer notification. It is replaced with a
         * new array, never emptied in place.
         */
        var byteStream = byteArrayOf()

        /**
         * Returns false only when the service is missing. A missing characteristic is left as
         * null, because getCharacteristic returns null for an unknown UUID.
         */
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            val service = gatt.getService(Uuids.serviceUuid) ?: return false
            commandChar = service.getCharacteristic(Uuids.commandUuid)
            answerChar = service.getCharacteristic(Uuids.answerUuid)
            commandDataChar = service.getCharacteristic(Uuids.commandDataUuid)
            answerDataChar = service.getCharacteristic(Uuids.answerDataUuid)
            return true
        }

        override fun initialize() {
            Timber.i("Init started")
            // The answer notification ends an exchange: result is read from offset 0 and the
            // command code from offset 2.
            setNotificationCallback(answerChar).with { _, data ->
                if (data.value == null) return@with
                val result = data.value!!.getUShort(0)
                val command = data.value!!.getUShort(2)

                // The flag is cleared before dataHandler runs, so the handler can start the next
                // command right away; otherwise writeCommand would reject it as still running.
                commandRunning = false
                Timber.i("Command $command completed; payload size: ${byteStream.size}")
                dataHandler(command, result, byteStream)
                // A new array is assigned instead of clearing the old one, so the array already
                // given to dataHandler keeps its bytes.
                byteStream = byteArrayOf()
            }

            // Each answer-data notification is appended to byteStream, so the payload passed on is
            // every chunk received since the previous answer notification.
            setNotificationCallback(answerDataChar).with { _, data ->
                if (data.value == null) return@with
                byteStream += data.value!!
            }

            // An atomic queue runs these requests in order with no other request in between. MTU
            // 247 is requested first so later packet sizes can use it, and then both notifications
            // are enabled. A failing step is only logged.
            beginAtomicRequestQueue()
                .add(requestMtu(247).fail { _, error -> Timber.e("Failed to negotiate MTU; error: $error") }.done { Timber.i("MTU negotiated") })
                .add(enableNotifications(answerChar).fail { _, error -> Timber.e("Failed to subscribe to answerChar; error: $error") }.done { Timber.i("subscribed to answerChar") })
                .add(enableNotifications(answerDataChar).fail { _, error -> Timber.e("Failed to subscribe to answerDataChar; error: $error") }.done { Timber.i("subscribed to answerDataChar") })
                .fail { _, error -> Timber.e("Something went wrong during connection init; error: $error") }
                .done { Timber.i("Target initialized") }
                .enqueue()
        }

        /**
         * On invalidation the characteristics are dropped and any exchange in progress is
         * abandoned.
         */
        override fun onServicesInvalidated() {
            commandChar = null
            answerChar = null
            commandDataChar = null
            answerDataChar = null
            // A running command and its collected payload end with the connection.
            commandRunning = false
            byteStream = byteArrayOf()
            dataHandler(Commands.pseudoDisconnect, Results.ok, byteArrayOf())
        }
    }

    /**
     * Each call creates a new GattCallback, and the byteStream buffer lives in that instance.
     */
    override fun getGattCallback(): BleManagerGattCallback {
        return GattCallback()
    }

    @Synchronized
    fun writeCommand(command: UShort): Boolean {
        if (commandRunning) {
            Timber.e("Tried to execute command $command but command already running")
            return false
        }
        Timber.i("Writing command $command")

        // setAccess and genKey are not recorded, so retryLastCommand resends the previous other
        // command rather than these two.
        if (command != Commands.setAccess && command != Commands.genKey) {
            lastCommand = command
            // A command with no payload resets lastData, so a retry of it writes an empty payload
            // before the code.
            lastData = byteArrayOf()
        }
        // The flag is set before enqueueing. Only the answer notification, a write failure or
        // invalidation clears it.
        commandRunning = true
        // A no-response write, so done only means the packet was sent; completion comes from the
        // answer notification.
        writeCharacteristic(commandChar, command.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .done { Timber.i("Command $command written") }
            .fail { _, status -> Timber.e("Failed to write command char; status: $status"); commandRunning = false }
            .enqueue()

        return true
    }

    @Suppress("MemberVisibilityCanBePrivate")
    @Synchronized
    fun writeCommandWithData(command: UShort, data: ByteArray): Boolean {
        if (commandRunning) {
            Timber.e("Tried to execute command $command but command already running")
            return false
        }
        if (command != Commands.setAccess && command != Commands.genKey) {
            lastCommand = command
            lastData = data
        }
        commandRunning = true
        Timber.i("Writing command $command with ${data.size} bytes of payload")
        // The payload is written before the command code, in one atomic queue, so no other request
        // can come between them. split() cuts the payload to the MTU minus 3. With MTU 247, a
        // 600-byte payload goes out as packets of 244, 244 and 112 bytes.
        beginAtomicRequestQueue()
            .add(writeCharacteristic(commandDataChar, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).split(Progress())
                .done { Timber.i("Data written") }.fail { _, status -> Timber.e("Failed to write data char; status: $status"); commandRunning = false })
            .add(writeCharacteristic(commandChar, command.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done { Timber.i("Command $command written") }
                .fail { _, status -> Timber.e("Failed to write command char; status: $status"); commandRunning = false })
            .enqueue()

        return true
    }

    @Synchronized
    fun retryLastCommand(): Boolean {
        if (commandRunning) {
            Timber.e("Tried to retry last command but another command is already running")
            return false
        }

        commandRunning = true
        Timber.i("Retrying command $lastCommand with ${lastData.size} bytes of payload")
        beginAtomicRequestQueue()
            .add(writeCharacteristic(commandDataChar, lastData, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).split(Progress())
                .done { Timber.i("Data written") }.fail { _, status -> Timber.e("Failed to write data char; status: $status"); commandRunning = false })
            .add(writeCharacteristic(commandChar, lastCommand.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done { Timber.i("Command $lastCommand written") }
                .fail { _, status -> Timber.e("Failed to write command char; status: $status"); commandRunning = false })
            .enqueue()

        return true
    }

    /**
     * Logs each packet that split() sends, with its index and size.
     */
    private class Progress : WriteProgressCallback {
        override fun onPacketSent(device: BluetoothDevice, data: ByteArray?, index: Int) {
            Timber.i("Splitter: sent index $index size ${data?.size}")
        }
    }
}
