package com.evberel.auditor.stubs

// Stand-in for the data logger, a device these machines lack. Under Robolectric it advertises as
// the logger does and serves the logger's GATT side through Robolectric's Bluetooth shadows: it
// reads the commands the app writes and answers them from its own parameters.

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Runs the main looper until [done], waiting in real time too: Nordic's delays run on Timer threads. */
fun idleMainUntil(timeoutMs: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

class StandInLogger(
    val address: String,
    serial: Long,
    userLabel: String,
    readPassword: String = "",
    writePassword: String = "",
    /** 32 hex digits: the code that restores write access when the passwords are lost. */
    var restoreCode: String = "00112233445566778899AABBCCDDEEFF",
    var flags: Byte = 0,
    channels: Int = 1,
    version: Int = 204,
    var protocols: IntRange = 2..3,
    /** Refuses a new mission with result 8 while one runs. */
    var refuseWhileRunning: Boolean = false,
) {
    companion object {
        const val NAME = "ItBlueSens"
        /** Bluetooth SIG company id reserved for tests; the app reads only the data after it. */
        const val COMPANY_ID = 0xFFFF
        private fun uuid(n: Int) = UUID.fromString("0000000$n-010a-efde-1523-785feabcd123")
        val SERVICE: UUID = uuid(1)
        val COMMAND: UUID = uuid(2)
        val ANSWER: UUID = uuid(3)
        val COMMAND_DATA: UUID = uuid(4)
        val ANSWER_DATA: UUID = uuid(5)
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** The value size of each parameter code 0..46; negative: a channel byte follows the code. */
        val SIZES = intArrayOf(
            1, 4, 8, 127, 8, 4, 4, 4, -127, 8, 4, 4, 4, 4, 1, 1, 4, 4, 4, 4, 1, 1, 1, 1, 1,
            -8, -1, -4, -4, -4, -4, -4, 127, 127, 8, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, -4, -4,
        )
        const val PACK_END = 10
        const val INVALID_ID = 1
        const val ACCESS_DENIED = 0xFFFD
        /** The commands that need read access, and those that need write access. */
        val READING = setOf(16, 17, 18, 21, 23)
        val WRITING = setOf(22, 24)
    }

    /** Parameter values by (code, channel), each of its table size; a code never set reads as zeros. */
    private val params = mutableMapOf<Pair<Int, Int>, ByteArray>()
    /** Every command the app sent, in order. */
    val commands = mutableListOf<Int>()
    var protocol = 0
        private set

    init {
        setBytes(2, ByteBuffer.allocate(8).putLong(serial).array())
        setText(34, userLabel)
        setText(32, readPassword)
        setText(33, writePassword)
        setUInt(1, version)
        setByte(0, 1)
        setText(3, NAME)
        setFloat(5, 3.6f)
        setByte(24, channels)
        val now = System.currentTimeMillis() / 1000
        setLong(4, now)
        setLong(9, now - 3600)
        setUInt(10, 60)
        // the interval range: 1 s to a day
        setUInt(11, 1)
        setUInt(12, 86400)
        setUInt(13, 1000)
        setUInt(17, 3)
        setByte(20, 3)
        setByte(15, java.time.OffsetDateTime.now().offset.totalSeconds / 900)
        for (ch in 0 until channels) {
            setBytes(25, le(8).putLong(serial + ch + 1).array(), ch)
            setByte(26, 1, ch)
            setFloat(27, 21.5f + ch, ch)
            setFloat(28, -40f, ch)
            setFloat(29, 85f, ch)
            setFloat(30, 2f, ch)
            setFloat(31, 8f, ch)
        }
    }

    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    fun bytes(code: Int, ch: Int = 0) = params[code to ch] ?: ByteArray(Math.abs(SIZES[code]))
    fun setBytes(code: Int, value: ByteArray, ch: Int = 0) { params[code to ch] = value.copyOf(Math.abs(SIZES[code])) }
    fun setText(code: Int, value: String, ch: Int = 0) = setBytes(code, value.toByteArray(), ch)
    fun setUInt(code: Int, value: Int, ch: Int = 0) = setBytes(code, le(4).putInt(value).array(), ch)
    fun setFloat(code: Int, value: Float, ch: Int = 0) = setBytes(code, le(4).putFloat(value).array(), ch)
    fun setByte(code: Int, value: Int, ch: Int = 0) = setBytes(code, byteArrayOf(value.toByte()), ch)
    fun setLong(code: Int, value: Long) = setBytes(code, le(8).putLong(value).array())
    fun text(code: Int, ch: Int = 0) = String(bytes(code, ch)).substringBefore('\u0000')
    fun uint(code: Int, ch: Int = 0) = le(4).put(bytes(code, ch)).getInt(0)
    fun float(code: Int, ch: Int = 0) = le(4).put(bytes(code, ch)).getFloat(0)
    fun long(code: Int) = le(8).put(bytes(code)).getLong(0)

    // ---- advertising ----

    private lateinit var adapter: BluetoothAdapter
    lateinit var device: BluetoothDevice
        private set

    /** Bluetooth on and the logger known by its address; it advertises when [advertise] is called. */
    fun install(context: Context): StandInLogger {
        adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(NAME)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        return this
    }

    /** Manufacturer-specific data: serial (big-endian), read CRC, write CRC, flags, 8-byte label. */
    fun advertisement(): ByteArray =
        bytes(2) + byteArrayOf(crc8(text(32)), crc8(text(33)), flags) + bytes(34)

    /** Flags, complete local name, manufacturer-specific data (company id little-endian). */
    fun scanResult(data: ByteArray = advertisement()): ScanResult {
        val name = NAME.toByteArray()
        val record = byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((name.size + 1).toByte(), 0x09) + name +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), COMPANY_ID.toByte(), (COMPANY_ID shr 8).toByte()) + data
        return ScanResult(device, ScanRecord.parseFromBytes(record), -60, System.nanoTime())
    }

    /** Advertises [data] to the scans running now whose filters match. */
    fun advertise(data: ByteArray = advertisement()) {
        val result = scanResult(data)
        for (scan in shadowOf(adapter.bluetoothLeScanner).activeScans) {
            if (scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) })
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** The password CRC the logger advertises: CRC-8, reflected polynomial 0x8C, from 0. */
    private fun crc8(password: String): Byte {
        var crc = 0
        for (b in password.toByteArray()) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8C else crc ushr 1 }
        }
        return crc.toByte()
    }

    // ---- GATT ----

    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        for (u in listOf(COMMAND, COMMAND_DATA)) addCharacteristic(BluetoothGattCharacteristic(u,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        for (u in listOf(ANSWER, ANSWER_DATA)) addCharacteristic(BluetoothGattCharacteristic(u,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        })
    }
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private var commandData = byteArrayOf()
    /** Packs of the answer being sent in protocol 3, the one sent last, and the answer's end. */
    private var packs = listOf<ByteArray>()
    private var packIndex = 0
    private var lastAnswer = byteArrayOf()

    private fun attach(g: BluetoothGatt) {
        gatt = g
        access = when {
            text(33).isEmpty() -> 2
            text(32).isEmpty() -> 1
            else -> 0
        }
        val shadow = shadowOf(g)
        shadow.addDiscoverableService(service)
        for (u in listOf(ANSWER, ANSWER_DATA)) shadow.allowCharacteristicNotification(service.getCharacteristic(u))
        app = shadow.gattCallback
        shadow.setGattCallback(Tap(shadow.gattCallback))
        main.post { shadow.notifyConnection(address) }
    }

    /** The logger drops the link. */
    fun dropConnection() {
        val g = gatt!!
        main.post { shadowOf(g).notifyDisconnection(address) }
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val g = gatt!!
        val c = service.getCharacteristic(uuid)
        main.post { app!!.onCharacteristicChanged(g, c, value) }
    }

    private fun notifyData(data: ByteArray) {
        for (i in data.indices step 244) notify(ANSWER_DATA, data.copyOfRange(i, minOf(i + 244, data.size)))
    }

    private fun ushort(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())

    private fun onWrite(uuid: UUID, value: ByteArray) {
        if (uuid == COMMAND_DATA) {
            commandData += value
            return
        }
        val command = (value[0].toInt() and 0xFF) or ((value[1].toInt() and 0xFF) shl 8)
        val data = commandData
        commandData = byteArrayOf()
        commands += command
        when (command) {
            25 -> { packIndex++; sendPack(command) }
            26 -> sendPack(command)
            else -> {
                val (result, answer) = answer(command, data)
                lastAnswer = ushort(result) + ushort(command)
                if (protocol == 3 && command > 3 && answer.isNotEmpty()) {
                    packs = answer.toList().chunked(1000).map { it.toByteArray() }
                    packIndex = 0
                    sendPack(command)
                } else {
                    notifyData(answer)
                    notify(ANSWER, lastAnswer)
                }
            }
        }
    }

    /** Protocol 3: a pack is its size (2 bytes), the data and a CRC-32 that makes the check end at zero. */
    private fun sendPack(command: Int) {
        if (packIndex >= packs.size) {
            notify(ANSWER, lastAnswer)
            return
        }
        val body = ushort(packs[packIndex].size + 6) + packs[packIndex]
        var crc = -1
        for (b in body) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xEDB88320.toInt() else crc ushr 1 }
        }
        notifyData(body + le(4).putInt(crc).array())
        notify(ANSWER, ushort(PACK_END) + lastAnswer.copyOfRange(2, 4))
    }

    /** Access granted on this connection: 0 none, 1 read, 2 write; and the key of a login under way. */
    var access = 0
        private set
    private var sessionKey = byteArrayOf()
    private var loginSecret = byteArrayOf()
    private var loginLevel = 0

    /** AES/CBC with a zero IV and no padding, as the logger's login uses it. */
    private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            doFinal(data)
        }

    /** The secret of a login type as the app sends it: a password of up to 127 bytes, or the restore code, in 128 bytes. */
    private fun secret(type: Int): ByteArray = when (type) {
        1 -> bytes(32) + 0
        2 -> bytes(33) + 0
        else -> restoreCode.chunked(2).map { it.toInt(16).toByte() }.toByteArray().copyOf(128)
    }

    /** The result code and data of [command]. */
    private fun answer(command: Int, data: ByteArray): Pair<Int, ByteArray> = when {
        command in READING && access < 1 || command in WRITING && access < 2 -> ACCESS_DENIED to byteArrayOf()
        else -> when (command) {
        2 -> 0 to ushort(protocols.first) + ushort(protocols.last)
        3 -> {
            val asked = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
            if (asked in protocols) { protocol = asked; 0 to byteArrayOf() } else INVALID_ID to byteArrayOf()
        }
        // login: a session key encrypted with the secret; then the secret encrypted with that key
        4 -> {
            loginSecret = secret(data[0].toInt())
            loginLevel = if (data[0].toInt() == 1) 1 else 2
            sessionKey = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
            0 to aes(Cipher.ENCRYPT_MODE, loginSecret.copyOf(32), sessionKey)
        }
        5 -> {
            if (aes(Cipher.DECRYPT_MODE, sessionKey, data).contentEquals(loginSecret)) access = maxOf(access, loginLevel)
            0 to byteArrayOf(access.toByte())
        }
        21, 23 -> getParameters(data)
        22 -> setParameters(data)
        24 -> startMission(data)
        16, 17, 18 -> if (data.size == (if (command == 16) 0 else 9)) 0 to withCrc64(report(command, data)) else INVALID_ID to byteArrayOf()
        else -> INVALID_ID to byteArrayOf()
        }
    }

    /** When set, the reports' CRC is spoilt, as by a damaged memory. */
    var brokenReports = false

    /**
     * A small report of its own data: PDF (17), CSV (18) or its own binary log (16). PDF and CSV take
     * [config] as the app sends it (begin, count, time zone in quarter hours): a row for each of its
     * records (parameter 17 counts them) from begin, at most count of them, with the record's time in
     * that zone and its channels' values.
     */
    fun report(command: Int, config: ByteArray): ByteArray {
        if (command == 16) return params.filterKeys { it.first in 25..31 }.values.fold(byteArrayOf()) { all, v -> all + v }
        val begin = le(4).put(config, 0, 4).getInt(0).toUInt().toLong()
        val end = minOf(uint(17).toUInt().toLong(), begin + le(4).put(config, 4, 4).getInt(0).toUInt().toLong())
        val zone = config[8].toInt()
        val rows = (begin until end).joinToString("") { i ->
            val time = Instant.ofEpochSecond(long(9) + i * uint(10)).atOffset(ZoneOffset.ofTotalSeconds(zone * 900))
            val label = "UTC" + (if (zone < 0) "-" else "+") + Math.abs(zone) / 4 + (if (zone % 4 != 0) ":${Math.abs(zone) % 4 * 15}" else "")
            time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss ")) + label +
                (0 until bytes(24)[0]).joinToString("") { ";${float(27, it)}" } + "\n"
        }
        return if (command == 17) "%PDF-1.4\n% ${text(34)} ${uint(10)} s\n${rows}%%EOF\n".toByteArray()
        else "time;values\n$rows".toByteArray()
    }

    /** The report followed by its CRC-64 (reflected polynomial 0xC987AE95D76CF041, from all ones), so that the check over both ends at zero. */
    private fun withCrc64(report: ByteArray): ByteArray {
        var crc = -1L
        for (b in report) {
            crc = crc xor (b.toLong() and 0xFF)
            repeat(8) { crc = if (crc and 1L != 0L) (crc ushr 1) xor 0xC987AE95D76CF041UL.toLong() else crc ushr 1 }
        }
        if (brokenReports) crc = crc.inv()
        return report + le(8).putLong(crc).array()
    }

    /** Takes each parameter of the payload (code, channel byte where the table has one, value) into its state. */
    private fun setParameters(payload: ByteArray): Pair<Int, ByteArray> {
        val taken = mutableMapOf<Pair<Int, Int>, ByteArray>()
        var i = 0
        while (i < payload.size) {
            val code = payload[i++].toInt()
            if (code !in SIZES.indices) return INVALID_ID to byteArrayOf(code.toByte())
            val ch = if (SIZES[code] < 0) payload[i++].toInt() else 0
            if (i + Math.abs(SIZES[code]) > payload.size) return INVALID_ID to byteArrayOf(code.toByte())
            taken[code to ch] = payload.copyOfRange(i, i + Math.abs(SIZES[code]))
            i += Math.abs(SIZES[code])
        }
        params.putAll(taken)
        return 0 to byteArrayOf()
    }

    private fun startMission(payload: ByteArray): Pair<Int, ByteArray> {
        if (refuseWhileRunning && bytes(20)[0].toInt() == 3) return 8 to byteArrayOf()
        val result = setParameters(payload)
        if (result.first != 0) return result
        setUInt(17, 0)
        setByte(20, if (long(9) > System.currentTimeMillis() / 1000) 1 else 3)
        return 0 to byteArrayOf()
    }

    /** Each requested code (with its channel byte where the table has one) followed by its value. */
    private fun getParameters(request: ByteArray): Pair<Int, ByteArray> {
        var answer = byteArrayOf()
        var i = 0
        while (i < request.size) {
            val code = request[i++].toInt()
            if (code !in SIZES.indices) return INVALID_ID to byteArrayOf()
            val ch = if (SIZES[code] < 0) request[i++].toInt() else 0
            answer += byteArrayOf(code.toByte()) + (if (SIZES[code] < 0) byteArrayOf(ch.toByte()) else byteArrayOf()) + bytes(code, ch)
        }
        return 0 to answer
    }

    /** Sits between ShadowBluetoothGatt, which calls back at once, and the app's callback, posting as a phone does. */
    private inner class Tap(private val to: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val bytes = c.value.clone()
            main.post { to.onCharacteristicWrite(g, c, status) }
            main.post { onWrite(c.uuid, bytes) }
        }
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) { main.post { to.onConnectionStateChange(g, status, newState) } }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { main.post { to.onServicesDiscovered(g, status) } }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { main.post { to.onMtuChanged(g, mtu, status) } }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { main.post { to.onDescriptorWrite(g, d, status) } }
        override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) { main.post { to.onPhyUpdate(g, tx, rx, status) } }
    }
}
