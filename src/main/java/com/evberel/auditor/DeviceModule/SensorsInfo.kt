/*
 * Parses a device buffer describing sensor channels: a 6-byte header, then one fixed-size block
 * per channel. Byte 0 gives the channel count. The buffer must be exactly the size that count
 * implies, or the constructor throws. Each block goes to ChannelInfo with its index.
 */
package com.evberel.auditor.DeviceModule

import com.evberel.auditor.DeviceModule.Chars.ByteChar
import com.evberel.auditor.DeviceModule.Chars.ChannelChar
import com.evberel.auditor.DeviceModule.Chars.DataChar
import com.evberel.auditor.getUInt

class SensorsInfo
{
  public val channelNum: ByteChar
  public val errorFlags: ByteChar
  public val capacity: UInt
  public val channels: List<ChannelChar>

  public constructor(source: ByteArray)
  {
  if (source.count() < 1) {throw Exception("Failed to create SensorsInfo; can't parse header ${source.count()}")}
  val chNum = source[0].toUByte()
  // This exact-size check ensures the header bytes 1 to 5 exist before they are read.
  if (source.count() != Static.expectedSize(chNum)) {throw Exception("Failed to create SensorsInfo; incorrect source size ${source.count()} for channel num ${chNum}")}
  channelNum = ByteChar(DataChar.Keys.RealtimeSensorNum, chNum)
  // Error flags display as uppercase hex, e.g. 0x1f as "1F".
  errorFlags = ByteChar(DataChar.Keys.RealtimeSensorErrorFlags, source[1].toUByte()) {it?.toString(16)?.uppercase()}
  capacity = source.getUInt(2)

  // channel blocks follow the 6-byte header
  var channelList: MutableList<ChannelChar> = arrayListOf()
  for (kk in 0 until chNum.toInt())
    {
    // expectedSize(kk) also gives channel kk's start offset: channel 0 starts at 6, channel 1 one
    // block later.
    val offs = Static.expectedSize(kk.toUByte())
    val ending = offs + ChannelInfo.Static.expectedSize()
    channelList.add(ChannelChar(DataChar.Keys.Sensor, ChannelInfo(source.sliceArray(offs until ending), kk)))
    }
  channels = channelList
  }

  public object Static
  {
  public fun expectedSize(chCount: UByte): Int
  {
  // For 2 channels this is 6 plus twice the ChannelInfo block size.
  return 6 + (chCount.toInt() * ChannelInfo.Static.expectedSize())
  }
  }
}
