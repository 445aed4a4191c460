package com.veltanix.sdk.product.common

import java.nio.ByteBuffer

/**
 * Represents the binary descriptor structure found in the firmware file.
 * This descriptor contains essential information for firmware verification
 * and metadata, including integrity checks (CRC), digital signatures,
 * versioning, and memory layout addresses.
 */
data class BinaryFileHeader(
    private val buffer: ByteBuffer,
    val fileOffset: Int
) {
    /** The memory address of the descriptor. */
    val address: Int

    /** The 32-bit Cyclic Redundancy Check (CRC) of the firmware data. */
    val crc: Int

    /** The version of the signature scheme used. */
    val sigVersion: Byte

    /** The size of the digital signature in bytes. */
    val sigSize: Byte

    /** The raw byte array containing the digital signature. */
    val signature: ByteArray

    val version: Version

    /** The timestamp representing when the firmware was built. */
    val timestamp: Int

    /** The Git commit identifier of the build. */
    val commit: Int

    /** The memory address where the build ID starts within the firmware image. */
    val buildIdAddress: Int

    /** The Vector Table Offset Register (VTOR) value for the processor. */
    val vtor: Int

    /** The total size of the firmware binary in bytes. */
    val binSize: Int

    init {
        // 1. Verify Magic Number immediately (offset 4)
        val magic = buffer.getInt(4)
        if (magic != BinaryFile.MAGIC_NUMBER) {
            throw BinaryFileException.InvalidMagicNumber(magic)
        }

        // 2. Parse fields
        address = buffer.getInt(0)

        crc = buffer.getInt(8)

        // Signature info: version at offset 12, size at offset 13
        sigVersion = buffer.get(12)
        sigSize = buffer.get(13)

        // AES Signature (Bytes 14 to 29)
        val sigArray = ByteArray(16)
        for (i in 0 until 16) {
            sigArray[i] = buffer.get(14 + i)
        }
        signature = sigArray

        val major = buffer.get(72).toInt()
        val minor = buffer.get(73).toInt()
        val patch = buffer.get(74).toInt()
        val dirty = buffer.get(75) != 0.toByte()
        version = Version(dirty, major, minor, patch)

        timestamp = buffer.getInt(76)

        commit = buffer.getInt(80)

        buildIdAddress = buffer.getInt(84)

        vtor = buffer.getInt(88)

        binSize = buffer.getInt(92)
    }
}
