/*
 * Runs a one-command-at-a-time request and answer exchange with a device over a BLE service of
 * four characteristics, built on the Nordic BleManager. Callers send through writeCommand,
 * writeCommandWithData or retryLastCommand, and the running flag rejects further commands until
 * the exchange ends. Answer bytes arrive as notifications on the answer-data characteristic and
 * collect in answerPack. A notification on the answer characteristic carries the result and
 * command codes and hands the assembled answer to answerHandler. In CRC mode, long answers come as
 * checked packs that the manager requests one by one with nextPack or repeatPack before the final
 * answer.
 */
package com.evberel.auditor.DeviceModule

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.evberel.auditor.getUShort
import com.evberel.auditor.toByteArray
import com.evberel.auditor.toHexStrings
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.callback.WriteProgressCallback
import timber.log.Timber
import java.util.UUID

class BleConnectionManager(
    context: Context,
    private val answerHandler: (UShort, UShort, ByteArray) -> Unit
): BleManager(context) {
    /**
     * Filled in isRequiredServiceSupported and set to null in onServicesInvalidated; commands go
     * to commandChar, request payloads to commandDataChar, and answers come back on the two answer
     * characteristics.
     */
    private var commandChar: BluetoothGattCharacteristic? = null
    private var answerChar: BluetoothGattCharacteristic? = null
    private var commandDataChar: BluetoothGattCharacteristic? = null
    private var answerDataChar: BluetoothGattCharacteristic? = null

    /**
     * Even in CRC mode, answers to commands numbered setProtocol (3) or lower are taken as one raw
     * payload.
     */
    private var isCrcMode = false // enables CRC-checked pack transfer of answers
    @Synchronized
    fun setCrcMode(flag: Boolean) {
        isCrcMode = flag
    }
    private var running = false
    @get:Synchronized
    val isRunning get() = running

    private var lastCmd: UShort = Commands.none
    @get:Synchronized
    val lastCommand get() = lastCmd

    /**
     * answerPack holds raw answer-data bytes for the current pack, answerData the assembled
     * answer, and lastData the payload that goes with lastCmd.
     */
    private var answerPack = byteArrayOf()
    private var answerData = byteArrayOf()
    private var lastData = byteArrayOf()


    @Synchronized
    fun writeCommand(command: UShort): Boolean {
        if (running){
            Timber.e("Already running! Command($command) rejected")
            return false
        }
        // Set before the write is queued, so a second caller is rejected even while the first
        // write is still pending.
        running = true

        // setAccess and genKey never overwrite lastCmd and lastData, so a retry after one of them
        // resends the command before it.
        if (command!=Commands.setAccess && command!=Commands.genKey){
            lastCmd = command
            lastData = byteArrayOf()
        }
        Timber.d("BLE |<- Cmd ${command}")

        sendCommand(command)

        return true
    }

    @Synchronized
    fun writeCommandWithData(command: UShort, data: ByteArray): Boolean {
        if (running){
            Timber.e("Already running! Command($command) rejected")
            return false
        }
        running = true

        if (command!=Commands.setAccess && command!=Commands.genKey){
            lastCmd = command
            lastData = data
        }
        val outTab = data.toHexStrings()
        Timber.d("BLE |<- Cmd($command) Size(${data.size}) ${if (outTab.size==1) outTab[0] else ""}")
        if (outTab.size>1)
            for (s in outTab) Timber.d(s)

        sendCommandWithData(command, data)

        return true
    }

    @Synchronized
    fun retryLastCommand(): Boolean {
        if (running) {
            Timber.e("Already running! Retry command rejected")
            return false
        }
        running = true

        val outTab = lastData.toHexStrings()
        Timber.d("BLE |<+ Cmd($lastCmd) Size(${lastData.size}) ${if (outTab.size==1) outTab[0] else ""}")
        if (outTab.size>1)
            for (s in outTab) Timber.d(s)

        // The data path is used even when the last command had no data, in which case an empty
        // lastData is written ahead of the command code.
        sendCommandWithData(lastCmd, lastData)

        return true
    }

    /**
     * Caches the four characteristics; false is returned only when the service itself is missing,
     * and an absent characteristic just stays null.
     */
    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        gatt.getService(Uuids.serviceUuid)?.let {
            commandChar = it.getCharacteristic(Uuids.commandUuid)
            answerChar = it.getCharacteristic(Uuids.answerUuid)
            commandDataChar = it.getCharacteristic(Uuids.commandDataUuid)
            answerDataChar = it.getCharacteristic(Uuids.answerDataUuid)
        } ?: return false

        return true
    }

    override fun initialize() {
        Timber.i("Init started")

        setNotificationCallback(answerChar).with { device, data ->
            if (data.value == null) {
                return@with
            }
            // Each answer notification carries the result code at offset 0 and the command code at
            // offset 2.
            val result = data.value!!.getUShort(0)
            val command = data.value!!.getUShort(2)

            // reassembling CRC-checked packs
            if (isCrcMode && command > Commands.setProtocol) {
                // packEnd closes one pack, not the whole answer: for a 10-byte pack whose first
                // UShort is 10 and whose CRC matches, bytes 2 to 5 are appended to answerData and
                // nextPack asks for the next pack.
                if (result == Results.packEnd) {
                    if (checkPack(answerPack)) {
                        answerData += extractPack(answerPack)
                        answerPack = byteArrayOf()

                        // get next data pack
                        sendCommand(Commands.nextPack)
                    }
                    else {
                        answerPack = byteArrayOf()

                        // repeat pack
                        sendCommand(Commands.repeatPack)
                        Timber.w("BLE | Repeat pack")
                    }
                    // Returning here skips clearing running and calling answerHandler, so the
                    // exchange goes on until a result other than packEnd arrives.
                    return@with
                }
            }
            else
                answerData = answerPack

            // In CRC mode the final answer is the packs already gathered in answerData, and any
            // bytes still in answerPack are dropped below; otherwise the raw answerPack is the
            // answer. Answers over 2048 bytes are logged by size only.
            val inTab = if (answerData.size<=2048) answerData.toHexStrings() else listOf()
            Timber.d("BLE |-> Cmd($command) Ans($result) Size(${answerData.size}) ${if (inTab.size==1) inTab[0] else ""}")
            if (inTab.size>1)
                for (s in inTab) Timber.d(s)

            answerPack = byteArrayOf()
            // Cleared here, on a failed write and on the loss of services, so a command that was
            // written but never gets an answer on a live link blocks all later writes.
            running = false
            // running is already false here, so the handler can issue the next command from within
            // the call.
            answerHandler(command, result, answerData)

            // Reassigning starts a fresh buffer; the array already passed to answerHandler is left
            // as it is.
            answerData = byteArrayOf()
        }

        setNotificationCallback(answerDataChar).with{ device, data ->
            if (data.value != null)
                // Payload notifications are appended in arrival order with no framing of their
                // own; the pack ends only when the next answer notification arrives.
                answerPack += data.value!!
        }

        // Requests an MTU of 247 and subscribes to both answer characteristics as one atomic
        // queue; a failed step is only logged.
        beginAtomicRequestQueue()
            .add(requestMtu(247).fail { device, i ->
                Timber.e("Failed to negotiate MTU; error: $i")
            }.done {
                Timber.i("MTU negotiated")
            })
            .add(enableNotifications(answerChar).fail { device, i ->
                Timber.e("Failed to subscribe to answerChar; error: $i")
            }.done {
                Timber.i("subscribed to answerChar")
            })
            .add(enableNotifications(answerDataChar).fail { device, i ->
                Timber.e("Failed to subscribe to answerDataChar; error: $i")
            }.done {
                Timber.i("subscribed to answerDataChar")
            })
            .fail { device, i ->
                Timber.e("Something went wrong during connection init; error: $i")
            }
            .done {
                Timber.i("Target initialized")
            }
            .enqueue()
    }

    override fun onServicesInvalidated() {
        commandChar = null
        answerChar = null
        commandDataChar = null
        answerDataChar = null
        // A command waiting for its answer and any part of that answer end with the link.
        running = false
        answerPack = byteArrayOf()
        answerData = byteArrayOf()

        // pseudoDisconnect (200) is never written to the device; it tells answerHandler that the
        // link is gone, with Results.ok and empty data.
        answerHandler(Commands.pseudoDisconnect, Results.ok, byteArrayOf())
    }

    private fun sendCommand(command: UShort) {
        // nextPack and repeatPack are also sent through here, and they leave running, lastCmd and
        // lastData as they are.
        writeCharacteristic(commandChar, command.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .done {
                Timber.d("BLE <-| Cmd $command")
            }
            .fail { device, i ->
                Timber.e("Failed to write command char; status: $i")
                running = false
            }
            .enqueue()
    }

    private fun sendCommandWithData(command: UShort, data: ByteArray) {
        // One atomic queue writes the payload to commandDataChar and then the command code, so no
        // other request runs between the two writes.
        beginAtomicRequestQueue()
            .add(writeCharacteristic(commandDataChar, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE).split(Progress())
                .done {
                    Timber.d("BLE <-| Data Size(${data.size}) ")
                }
                .fail { device, i ->
                    Timber.e("Failed to write data char; status: $i")
                    running = false
                })
            .add(writeCharacteristic(commandChar, command.toByteArray(), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                .done {
                    Timber.d("BLE <-| Cmd $command")
                }
                .fail { device, i ->
                    Timber.e("Failed to write command char; status: $i")
                    running = false
                })
            .enqueue()
    }

    private fun checkPack(pack: ByteArray): Boolean {
        // A pack is a length UShort, then the payload, then a 4-byte CRC, and the length counts
        // every byte, so 6 is the smallest pack, one with an empty payload.
        if (pack.size<6)
            return false
        if (pack.size != pack.getUShort(0).toInt())
            return false

        // The CRC-32 (reflected polynomial 0xEDB88320, started at all ones, no final inversion)
        // runs over the whole pack including its CRC. The register ends at 0 exactly when the last
        // four bytes hold the register value of the bytes before them, low byte first.
        var crc = -1
        for (b in pack) {
            crc = crc xor b.toUByte().toInt()
            for (i in 0..7) {
                crc = if (crc and 1 != 0) crc ushr 1 xor 0xedb88320.toInt()
                else crc ushr 1
            }
        }
        return crc == 0
    }

    private fun extractPack(pack: ByteArray): ByteArray {
        // Drops the 2-byte length and the 4-byte CRC, so a 10-byte pack yields bytes 2 to 5 and a
        // 6-byte pack yields an empty array.
        return pack.copyOfRange(2, pack.size - 4)
    }

    private class Progress: WriteProgressCallback {
        override fun onPacketSent(device: BluetoothDevice, data: ByteArray?, index: Int) {
            Timber.d("BLE Splitter: sent index $index size ${data?.size}")
        }
    }

    private object Uuids {
        val serviceUuid: UUID = UUID.fromString("00000001-010a-efde-1523-785feabcd123")
        val commandUuid: UUID = UUID.fromString("00000002-010a-efde-1523-785feabcd123")
        val answerUuid: UUID = UUID.fromString("00000003-010a-efde-1523-785feabcd123")
        val commandDataUuid: UUID = UUID.fromString("00000004-010a-efde-1523-785feabcd123")
        val answerDataUuid: UUID = UUID.fromString("00000005-010a-efde-1523-785feabcd123")
    }

    /**
     * Codes written to commandChar and echoed at offset 2 of each answer; in the shown code
     * nextPack and repeatPack are sent only by the manager during pack transfer.
     */
    object Commands {
        const val none: UShort = 0u
        const val erase: UShort = 1u
        const val getProtocol: UShort = 2u
        const val setProtocol: UShort = 3u
        const val genKey: UShort = 4u
        const val setAccess: UShort = 5u
        const val stopMission: UShort = 14u
        const val clearMission: UShort = 15u
        const val getTrl: UShort = 16u
        const val getPdf: UShort = 17u
        const val getCsv: UShort = 18u
        const val getLog: UShort = 19u
        const val getParameters: UShort = 21u
        const val setParameters: UShort = 22u
        const val getSensorsInfoV2: UShort = 23u
        const val startMissionV2: UShort = 24u
        const val nextPack: UShort = 25u
        const val repeatPack: UShort = 26u

        // pseudo command
        const val pseudoDisconnect: UShort = 200u
    }

    /**
     * Result codes read from offset 0 of an answer and passed to answerHandler unchanged, except
     * packEnd in CRC mode, which the manager handles itself.
     */
    object Results {
        const val ok: UShort = 0u
        const val invalidId: UShort = 1u
        const val accessDenied: UShort = 0xFFFDu
        const val valueTooLow: UShort = 2u
        const val valueTooHigh: UShort = 3u
        const val missionNotEnough: UShort = 4u
        const val missionNoChannels: UShort = 5u
        const val missionExternLog: UShort = 7u
        const val missionIsRun: UShort = 8u
        const val eeprom: UShort = 9u
        const val packEnd: UShort = 10u
    }

    /**
     * One-byte codes, unlike the two-byte command and result codes.
     */
    object PasswordType {
        const val readPassword: UByte = 1u
        const val writePassword: UByte = 2u
        const val restorePassword: UByte = 3u
    }

    object Versions {
        const val protocolMinVersion: UShort = 2u
        const val protocolMaxVersion: UShort = 3u
    }
}
