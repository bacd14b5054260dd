/*
 * Runs the password unlock exchange with a device over BleConnectionManager. configure and
 * setNewCurrentPasswords store one-byte CRCs of the read and write passwords. enterPassword or
 * restorePassword checks the input and sends genKey. The device's reply enters
 * bleAnswerHandler_getKey, which sends the encrypted password as setAccess.
 * bleAnswerHandler_setAccess then retries the interrupted command. fd_isProcess is true from a
 * sent genKey until the chain ends, and blocks new input meanwhile. isNeedPassword tells observers
 * whether a password prompt is wanted. Failures end through fn_interruptChain.
 */
package com.evberel.auditor.DeviceModule

import androidx.lifecycle.MutableLiveData
import com.evberel.auditor.DeviceModule.BleConnectionManager.Commands
import com.evberel.auditor.DeviceModule.BleConnectionManager.PasswordType
import com.evberel.auditor.DeviceModule.BleConnectionManager.Results
import com.evberel.auditor.shr
import timber.log.Timber
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class PasswordManager
{
  public val isNeedPassword: MutableLiveData<Boolean> = MutableLiveData(false)

  // True while a genKey/setAccess exchange is in flight; stop, cancelPassword, enterPassword and
  // restorePassword do nothing while it is set.
  private var fd_isProcess = false
  // Set when the entered password's CRC equals both stored CRCs, so a failed write-level attempt
  // can be repeated at read level.
  private var fd_isTryR = false
  private var fd_rCrc: Byte = -1
  private var fd_wCrc: Byte = -1
  private var fd_deviceSerial: ULong = 0xFFFFFFFFu
  // Holds the padded password between sending genKey and handling its answer.
  private var fd_curPassword = byteArrayOf()
  private val fd_bleManager: BleConnectionManager
  private val fd_cancelFn: (Boolean) -> Unit

  constructor(ble: BleConnectionManager, onCancel: (Boolean) -> Unit)
  {
  this.fd_bleManager = ble
  this.fd_cancelFn = onCancel
  }

  public fun deviceSerial(): ULong
  {return fd_deviceSerial}

  public fun configure(rCrc: Byte, wCrc: Byte, deviceSerial: ULong)
  {
  this.fd_rCrc = rCrc
  this.fd_wCrc = wCrc
  this.fd_deviceSerial = deviceSerial
  }

  public fun setNewCurrentPasswords(rPassword: String?, wPassword: String?)
  {
  if (rPassword != null)
    {
    // Truncating to 127 bytes matches enterPassword, so stored and entered CRCs are taken over the
    // same bytes.
    var passwordData = rPassword.toByteArray()
    if (passwordData.size > 127)
      {
      passwordData = Arrays.copyOf(passwordData, 127)
      }
    val rCrc_new = calcCrc(passwordData)
    this.fd_rCrc = rCrc_new
    }
  if (wPassword != null)
    {
    var passwordData = wPassword.toByteArray()
    if (passwordData.size > 127)
      {
      passwordData = Arrays.copyOf(passwordData, 127)
      }
    val wCrc_new = calcCrc(passwordData)
    this.fd_wCrc = wCrc_new
    }
  }

  public fun start()
  {
  isNeedPassword.postValue(true)
  }

  public fun stop()
  {
  if (fd_isProcess) {return}
  if (isNeedPassword.value!!) {isNeedPassword.postValue(false)}
  }

  public fun enterPassword(password: String): Boolean
  {
    if (fd_isProcess) {return false}
    var passwordData = password.toByteArray()
    if (passwordData.size > 127)
      {
      passwordData = Arrays.copyOf(passwordData, 127)
      }
    val crc = calcCrc(passwordData)
    // A match is decided by the CRC alone. When it equals the write CRC the write type is
    // requested, otherwise read.
    if (crc == fd_rCrc || crc == fd_wCrc)
      {
      val command: UByte = if (crc == fd_wCrc) PasswordType.writePassword else PasswordType.readPassword
      val result = fd_bleManager.writeCommandWithData(Commands.genKey, byteArrayOf(command.toByte()))
      if (result)
        {
        // Zero-pads to 127 bytes and appends a zero byte, giving 128 bytes. That is eight 16-byte
        // blocks, as AES/CBC/NoPadding requires.
        fd_curPassword = Arrays.copyOf(passwordData, 127) + 0x00.toByte()
        fd_isProcess = true
        fd_isTryR = crc == fd_rCrc && crc == fd_wCrc
        return true
        }
      }
    return false
  }

  public fun restorePassword(password: String): Boolean
  {
    if (fd_isProcess) {return false}
    if (password.length != 32) {return false}
    // recovery code: 32 hex digits -> 16 bytes
    var passwordData = byteArrayOf()
    for (kk in 0 until password.length step 2)
      {
      // Each pair of hex digits forms one byte, e.g. "3f" gives 3 shl 4 + 15 = 63. A non-hex digit
      // makes the method return false.
      val value = ((password[kk].digitToIntOrNull(16) ?: return false) shl 4) + (password[kk + 1].digitToIntOrNull(16) ?: return false)
      passwordData += value.toByte()
      }
    val result = fd_bleManager.writeCommandWithData(Commands.genKey, byteArrayOf(PasswordType.restorePassword.toByte()))
    if (result)
      {
      // The 16 decoded bytes are zero-padded to 128, the same length enterPassword produces.
      fd_curPassword = Arrays.copyOf(passwordData, 128)
      fd_isProcess = true
      fd_isTryR = false
      return true
      }
    return false
  }

  public fun cancelPassword()
  {
  if (fd_isProcess) {return}
  isNeedPassword.postValue(false)
  // Passes false to mark a user cancel; fn_interruptChain passes true.
  fd_cancelFn(false)
  return
  }

  public fun bleAnswerHandler_getKey(result: UShort, data: ByteArray)
  {
  if (result != Results.ok)
    {
    Timber.e("bleAnswerHandler_getKey error code: ${result.toString(16)} ")
    fn_interruptChain()
    return
    }
  // Fewer than 32 bytes are rejected. The whole array is decrypted, so with NoPadding its length
  // must also be a multiple of 16.
  if (data.count() < 32)
    {
    Timber.e("bleAnswerHandler_getKey error data size: ${data.count()} of 32")
    fn_interruptChain()
    return
    }

  // decrypt the received key with the password, then send the password encrypted with that key
  val key = fn_decryptKey(data, fd_curPassword)
  // The key decrypted from the answer encrypts the 128-byte password, with an all-zero IV.
  val encryptInitVector = IvParameterSpec(ByteArray(16) {_ -> 0x00})
  val ekey = SecretKeySpec(key, "AES")

  val cipher: Cipher = Cipher.getInstance("AES/CBC/NoPadding")
  cipher.init(Cipher.ENCRYPT_MODE, ekey, encryptInitVector)
  val encryptedPassword = cipher.doFinal(fd_curPassword)

  val result = fd_bleManager.writeCommandWithData(Commands.setAccess, encryptedPassword)
  if (!result) {fn_interruptChain()}
  }

  public fun bleAnswerHandler_setAccess(result: UShort, data: ByteArray)
  {
  if (result != Results.ok)
    {
    Timber.e("bleAnswerHandler_setAccess error code: ${result.toString(16)} ")
    fn_interruptChain()
    return
    }
  if (data.count() == 0)
    {
    Timber.e("bleAnswerHandler_setAccess error data size: ${data.count()} of 1")
    fn_interruptChain()
    return
    }

  val userLevel = data[0].toUByte()
  // Level 0 after a write attempt restarts the exchange with the read type. fd_isProcess stays
  // true, and this reply does not retry the last command.
  if ((userLevel == 0u.toUByte()) && fd_isTryR)
    {
    fd_isTryR = false
    val result = fd_bleManager.writeCommandWithData(Commands.genKey, byteArrayOf(PasswordType.readPassword.toByte()))
    if (!result)
      {fn_interruptChain()}
    return
    }

  // Any access level above zero hides the prompt if the blocked command was getPdf, getCsv or
  // getTrl.
  if (userLevel > 0.toUByte())
    {
    val command = fd_bleManager.lastCommand
    if ((command == Commands.getPdf) ||
        (command == Commands.getCsv) ||
        (command == Commands.getTrl))
      {isNeedPassword.postValue(false)}
    }
  // Cleared before the retry so a further password request from that command can start a new
  // exchange.
  fd_isProcess = false
  if (!fd_bleManager.retryLastCommand())
    {fn_interruptChain()}
  }

  // Ends any running exchange, hides the prompt and reports failure to the owner with true.
  public fun fn_interruptChain()
  {
  fd_isProcess = false
  isNeedPassword.postValue(false)
  fd_cancelFn(true)
  }

  // CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0)
  private fun calcCrc(password: ByteArray): Byte
  {
  // Starts at zero, so an empty password yields 0. For the single byte 0x01 the eight shift steps
  // give 0x5E.
  var crc: UByte = 0x00u
  for (charact in password)
    {
    crc = crc xor charact.toUByte()
    for (kk in 0 until 8)
      {
      val endBit = ((crc and 1u.toUByte()) != 0u.toUByte())
      crc = crc.shr(1)
      if (endBit)
        {
        crc = crc xor 0x8Cu.toUByte()
        }
      }
    }
  return crc.toByte()
  }

  private fun fn_decryptKey(key: ByteArray, password: ByteArray): ByteArray
  {
  // The first 32 password bytes form an AES-256 key.
  val secretKey = SecretKeySpec(Arrays.copyOf(password, 32), "AES")
  val decryptInitVector = IvParameterSpec(ByteArray(16) {_ -> 0x00})

  val cipher: Cipher = Cipher.getInstance("AES/CBC/NoPadding")
  cipher.init(Cipher.DECRYPT_MODE, secretKey, decryptInitVector)
  val decryptedMessageBytes = cipher.doFinal(key)

  return decryptedMessageBytes
  }
}
