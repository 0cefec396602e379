/*
 * Reads and writes little-endian integers and IEEE floating-point values in unsigned byte arrays
 * at a given offset. Getters copy the needed bytes out, assemble them into a Long with
 * littleEndianConversion, then narrow or reinterpret it. Setters write in place, lowest byte
 * first, so a getter at the same offset reads back what the matching setter stored.
 */
@file:OptIn(ExperimentalUnsignedTypes::class)

package tordeno.byteutil

// little endian
public fun littleEndianConversion(bytes: UByteArray): Long {
    // Byte i lands at bit 8*i, so [0x34, 0x12] gives 0x1234 (4660); an empty array gives 0.
    var result: ULong = 0u
    for (i in bytes.indices) {
        result = result or (bytes[i].toULong() shl 8 * i)
    }
    return result.toLong()
}

public fun getAsShort(buf: UByteArray, _offset: Int): Short {
    // Narrowing to Short keeps the sign: bytes [0xFF, 0xFF] build 65535, which becomes -1.
    // copyOfRange throws when offset+2 exceeds the buffer size.
    return littleEndianConversion(buf.copyOfRange(_offset, _offset + 2)).toShort()
}

public fun getAsInt(buf: UByteArray, _offset: Int): Int {
    return littleEndianConversion(buf.copyOfRange(_offset, _offset + 4)).toInt()
}

public fun getAsLong(buf: UByteArray, _offset: Int): Long {
    return littleEndianConversion(buf.copyOfRange(_offset, _offset + 8))
}

public fun getAsFloat(buf: UByteArray, _offset: Int): Float {
    // The four bytes are taken as a raw IEEE 754 bit pattern, not converted numerically.
    return Float.fromBits(littleEndianConversion(buf.copyOfRange(_offset, _offset + 4)).toInt())
}

public fun getAsDouble(buf: UByteArray, _offset: Int): Double {
    return Double.fromBits(littleEndianConversion(buf.copyOfRange(_offset, _offset + 8)))
}

public fun setAsShort(buf: UByteArray, offset: Int, _data: Int) {
    // toUByte keeps only the low 8 bits, so each shift selects the next byte; only the low 16 bits
    // of _data are written.
    buf.set(offset + 0, _data.toUByte() and 0xFFu)
    buf.set(offset + 1, (_data shr 8).toUByte())
}

public fun setAsInt(buf: UByteArray, offset: Int, _data: Int) {
    buf.set(offset + 0, _data.toUByte() and 0xFFu)
    buf.set(offset + 1, (_data shr 8).toUByte())
    buf.set(offset + 2, (_data shr 16).toUByte())
    buf.set(offset + 3, (_data shr 24).toUByte())
}

public fun setAsFloat(buf: UByteArray, offset: Int, _data: Float) {
    val v = _data.toBits()
    buf.set(offset + 0, v.toUByte() and 0xFFu)
    buf.set(offset + 1, (v shr 8).toUByte())
    buf.set(offset + 2, (v shr 16).toUByte())
    buf.set(offset + 3, (v shr 24).toUByte())
}

public fun setAsLong(buf: UByteArray, offset: Int, _data: Long) {
    buf.set(offset + 0, _data.toUByte() and 0xFFu)
    buf.set(offset + 1, (_data shr 8).toUByte())
    buf.set(offset + 2, (_data shr 16).toUByte())
    buf.set(offset + 3, (_data shr 24).toUByte())
    buf.set(offset + 4, (_data shr 32).toUByte())
    buf.set(offset + 5, (_data shr 40).toUByte())
    buf.set(offset + 6, (_data shr 48).toUByte())
    buf.set(offset + 7, (_data shr 56).toUByte())
}
public fun setAsDouble(buf: UByteArray, offset: Int, _data: Double) {
    // Storing bits rather than a numeric value lets -0.0 read back as -0.0.
    val v = _data.toBits()
    buf.set(offset + 0, v.toUByte() and 0xFFu)
    buf.set(offset + 1, (v shr 8).toUByte())
    buf.set(offset + 2, (v shr 16).toUByte())
    buf.set(offset + 3, (v shr 24).toUByte())
    buf.set(offset + 4, (v shr 32).toUByte())
    buf.set(offset + 5, (v shr 40).toUByte())
    buf.set(offset + 6, (v shr 48).toUByte())
    buf.set(offset + 7, (v shr 56).toUByte())
}
