/*
 * Byte-level helpers for a little-endian binary format. The toByteArray extensions write values
 * lowest byte first, and the ByteArray getters read fixed-width values back at an offset, throwing
 * a plain Exception when the array is too short. Strings are fixed-length NUL-padded fields,
 * written by getByteArray and read by getString. The UShort and UByte shifts widen to UInt first,
 * because Kotlin has no shifts on those types.
 */
package com.evberel.auditor

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Lowest byte first: 0x0102030405060708 becomes 08 07 06 05 04 03 02 01.
 */
fun ULong.toByteArray(): ByteArray {
    return byteArrayOf(
        ((this shr 0) and 0xffu).toByte(),
        ((this shr 8) and 0xffu).toByte(),
        ((this shr 16) and 0xffu).toByte(),
        ((this shr 24) and 0xffu).toByte(),
        ((this shr 32) and 0xffu).toByte(),
        ((this shr 40) and 0xffu).toByte(),
        ((this shr 48) and 0xffu).toByte(),
        ((this shr 56) and 0xffu).toByte()
    )
}

/**
 * toByte keeps only the low eight bits, so no mask is needed; negative values give their
 * two's-complement bytes.
 */
fun Long.toByteArray(): ByteArray {
    return byteArrayOf(
        this.toByte(), (this shr 8).toByte(),
        (this shr 16).toByte(), (this shr 24).toByte(),
        (this shr 32).toByte(), (this shr 40).toByte(),
        (this shr 48).toByte(), (this shr 56).toByte()
    )
}

fun UInt.toByteArray(): ByteArray {
    return byteArrayOf(
        ((this shr 0) and 0xffu).toByte(),
        ((this shr 8) and 0xffu).toByte(),
        ((this shr 16) and 0xffu).toByte(),
        ((this shr 24) and 0xffu).toByte()
    )
}

fun Int.toByteArray(): ByteArray {
    return byteArrayOf(
        (this shr 0 and 0xff).toByte(),
        (this shr 8 and 0xff).toByte(),
        (this shr 16 and 0xff).toByte(),
        (this shr 24 and 0xff).toByte()
    )
}

/**
 * Writes the IEEE 754 bit pattern lowest byte first, matching getFloat; 1.0f (0x3F800000) gives 00
 * 00 80 3F.
 */
fun Float.toByteArray() : ByteArray {
    val intBits = this.toBits()
    return byteArrayOf(
        intBits.toByte(), (intBits shr 8).toByte(), (intBits shr 16).toByte(),
        (intBits shr 24).toByte()
    )
}

fun Boolean.toByteArray(): ByteArray {
    return if(this) byteArrayOf(1) else byteArrayOf(0)
}

/**
 * Operations on 16 bit
 */
infix fun UShort.shl(bitCount: Int) : UShort {
    // Widening to UInt and then truncating drops bits shifted past bit 15, so 0x8001 shl 1 gives
    // 0x0002.
    return (this.toUInt() shl bitCount).toUShort()
}

infix fun UShort.shr(bitCount: Int) : UShort {
    return (this.toUInt() shr bitCount).toUShort()
}

fun min(a: UShort, b: UShort) : UShort {
    return minOf(a.toUInt(), b.toUInt()).toUShort()
}

// byte shifts
fun UByte.shr(bitCount: Int) : UByte {
    return (toUInt() shr bitCount).toUByte()
}

fun UShort.toByteArray(): ByteArray {
    return byteArrayOf(
        (this and (0xFF).toUShort()).toByte(),
        ((this shr 8) and (0xFF).toUShort()).toByte()
            )
}

fun ByteArray.getUShort(
    offset: Int): UShort {
    if(size < offset + 2) throw Exception("Can't get UShort; array is too short")
    val shortBuffer = ByteBuffer.wrap(this.sliceArray(offset until offset+2))
        .order(ByteOrder.LITTLE_ENDIAN).short
    // shl 16 then ushr 16 clears the sign extension from Short to Int, so bytes FF FF give 65535
    // rather than a negative value.
    return ((shortBuffer.toInt() shl 16 ushr 16).toUInt()).toUShort()
}


fun ByteArray.getUInt(
    offset: Int): UInt {
    if(size < offset + 4) throw Exception("Can't get UInt; array is too short")
    val intBuffer = ByteBuffer.wrap(this.sliceArray(offset until offset+4))
        .order(ByteOrder.LITTLE_ENDIAN).int
    return intBuffer.toUInt()
}

fun ByteArray.getLong(
    offset: Int): Long {
    if(size < offset + 8) throw Exception("Can't get ULong; array is too short")
    return ByteBuffer.wrap(this.sliceArray(offset until offset + 8))
        .order(ByteOrder.LITTLE_ENDIAN).long
}

@Throws(Exception::class)
fun ByteArray.getULong(
    offset: Int): ULong {
    if(size < offset + 8) throw Exception("Can't get ULong; array is too short")
    return ByteBuffer.wrap(this.sliceArray(offset until offset + 8))
        .order(ByteOrder.LITTLE_ENDIAN).long.toULong()
}

/**
 * Returns serial number read in little endian for sensor serials,
 * in big endian otherwise.
 */
fun ByteArray.getSerial(
    offset: Int,
    isSensorSerial: Boolean = false
) : ULong {
    if(size < offset + 8) throw Exception("Can't get ULong; array is too short")
    // The bytes 01 00 00 00 00 00 00 00 give 1 as a sensor serial but 0x0100000000000000
    // otherwise.
    val result = ByteBuffer.wrap(this.sliceArray(offset until offset + 8))
        .order(
            if(isSensorSerial) ByteOrder.LITTLE_ENDIAN
            else ByteOrder.BIG_ENDIAN
        )
        .long
        .toULong()

    return result
}

fun ByteArray.getFloat(
    offset: Int
): Float {
    if(size < offset + 4) throw Exception("Can't get float; array is too short")
    return ByteBuffer.wrap(this.sliceArray(offset until offset + 4))
        .order(ByteOrder.LITTLE_ENDIAN).float
}

fun ByteArray.getString(
    offset: Int,
    len: Int = 128
) : String {
    if(size < offset + len) throw Exception("Can't get string; array is too short")
    // Decodes with the platform default charset and keeps the text before the first NUL; with no
    // NUL, all len bytes are returned.
    return String(this.sliceArray(offset until offset + len))
        .split('\u0000')
        .first()
}

/**
 * Returns info dump as the list of strings, each one is a line of
 * itemsInLine bytes (16 by default).
 */
fun ByteArray.toHexStrings(
    itemsInLine: Int = 16
) : List<String> {
    val result = mutableListOf<String>()

    var line = StringBuilder()
    for(i in 0 until size) {
        // Starts a new line before each index that is a multiple of itemsInLine, so 20 bytes give
        // lines of 16 and 4.
        if(i > 0 && i % itemsInLine == 0) {
            result.add(line.toString())
            line.clear()
        }
        line.append(String.format("%02x, ", this[i]))
    }

    // Drops the trailing separator from the last line; an empty array adds nothing and returns an
    // empty list.
    if(line.length >= 2) {
        line.setLength(line.length - 2)
        result.add(line.toString())
    }

    return result
}

fun String.getByteArray(size: Int = 128): ByteArray {
    var source = this.toByteArray()
    // The zero fill pads the field, so getString stops at the first NUL after the copied text.
    var result = ByteArray(size) { 0 }

    for(i in source.indices)
        result[i] = source[i]

    return result;
}
