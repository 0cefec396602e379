/*
 * Checks that tordeno.byteutil's setters and getters round-trip each numeric type at unaligned
 * offsets of a UByteArray, and that the byte order is little-endian. The opt-in is needed because
 * unsigned arrays are experimental.
 */
@file:OptIn(ExperimentalUnsignedTypes::class)

package tordeno.byteutil

import org.junit.Assert.assertEquals
import org.junit.Test

class CoreTest {
    @Test
    fun eachTypeReadsBackAtItsOffset() {
        val buf = UByteArray(32)
        // Widths 2, 4, 8, 4 and 8 make these offsets back-to-back, ending at byte 27 of 32.
        setAsShort(buf, 1, -2)
        setAsInt(buf, 3, -123456789)
        setAsLong(buf, 7, Long.MIN_VALUE + 5)
        setAsFloat(buf, 15, 1.5f)
        setAsDouble(buf, 19, -2.25)
        assertEquals(-2, getAsShort(buf, 1).toInt())
        assertEquals(-123456789, getAsInt(buf, 3))
        assertEquals(Long.MIN_VALUE + 5, getAsLong(buf, 7))
        assertEquals(1.5f, getAsFloat(buf, 15))
        assertEquals(-2.25, getAsDouble(buf, 19), 0.0)
    }

    @Test
    fun bytesAreLittleEndian() {
        val buf = UByteArray(5)
        // At offset 1 the value becomes bytes 04 03 02 01, leaving byte 0 unchanged.
        setAsInt(buf, 1, 0x01020304)
        assertEquals(listOf(0, 4, 3, 2, 1), buf.map { it.toInt() })
        assertEquals(-1, getAsShort(ubyteArrayOf(0xFFu, 0xFFu), 0).toInt())
        assertEquals(0x1234, getAsShort(ubyteArrayOf(0x34u, 0x12u), 0).toInt())
        // An empty array converts to 0.
        assertEquals(0L, littleEndianConversion(UByteArray(0)))
    }
}
