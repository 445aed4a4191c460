package com.veltanix.sdk.product.common

import com.veltanix.sdk.usb.core.serializer.toByteBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Manages the analysis of a binary file containing a "Phase" descriptor.
 * It searches for a specific magic number, verifies some integrity checks,
 * and provides an iterator to read the file data in chunks.
 */
class BinaryFile(
    filePath: Path,
    offset: Int = 0
) {

    /**
     * The parsed header of the binary file, null if not found.
     */
    var header: BinaryFileHeader? = null
        private set

    /**
     * Indicates whether the CRC of the data is valid.
     */
    var isCrcValid: Boolean = false
        private set

    /**
     * Indicates whether the AES signature of the build ID is valid.
     */
    var isSignatureValid: Boolean = false
        private set

    private val contentBytes: ByteArray

    companion object {
        const val MAGIC_NUMBER = 0x31E18ED8
        // Placeholder: replace with the 16-byte AES key.
        private val AES_KEY_BYTES = ByteArray(16)
    }

    /**
     * Reads the file and parses the header.
     *
     * @throws BinaryFileException.FileNotFound if the file does not exist.
     * @throws BinaryFileException.ReadError if the file cannot be read.
     */
    init {
        if (!Files.exists(filePath)) {
            throw BinaryFileException.FileNotFound(filePath.toString())
        }

        try {
            val allFileBytes = Files.readAllBytes(filePath)

            // Example: If offset is 4, we skip the first 4 bytes.
            contentBytes = if (allFileBytes.size > offset) {
                allFileBytes.sliceArray(offset until allFileBytes.size)
            } else {
                ByteArray(0) // Return empty array if file is smaller than offset
            }

        } catch (e: Exception) {
            throw BinaryFileException.ReadError("Failed to read file header", e)
        }

        parseAndVerify()
    }

    private fun parseAndVerify() {
        val magicSequence = ByteBuffer.allocate(4)
            .order(ByteOrder.LITTLE_ENDIAN)
            .putInt(MAGIC_NUMBER)
            .array()

        val foundIndex = contentBytes.findSequence(magicSequence)
        if (foundIndex == -1) throw BinaryFileException.MagicNumberNotFound()

        val descriptorStartIndex = foundIndex - 4
        val structSize = 80 + 4 + 4 + 4 + 4

        if (descriptorStartIndex < 0 || (descriptorStartIndex + structSize) > contentBytes.size) {
            throw BinaryFileException.InvalidDescriptor("Descriptor structure out of bounds.")
        }

        val headerBuffer = ByteBuffer.wrap(contentBytes, descriptorStartIndex, structSize)
            .slice()
            .order(ByteOrder.LITTLE_ENDIAN)

        header = BinaryFileHeader(headerBuffer, descriptorStartIndex)

        val dataStartOffset = descriptorStartIndex + 80
        val totalBytesToCheck = minOf(header!!.binSize, contentBytes.size) - dataStartOffset

        if (totalBytesToCheck > 0) {
            val crc = CRC32()
            crc.update(contentBytes, dataStartOffset, totalBytesToCheck)
            val calculatedCrc = crc.value.toInt()
            isCrcValid = (calculatedCrc == header!!.crc)
        }

        try {
            // 1. Calcoliamo l'offset relativo del buildId
            // L'indirizzo del buildId nell'header meno l'indirizzo di partenza.
            // Questo gli dice "di quanti byte devo avanzare dall'inizio del file".
            val absoluteEntryPoint = header!!.address
            val fileStartAddress = absoluteEntryPoint - header!!.fileOffset

            val relativeBuildIdOffset = header!!.buildIdAddress - fileStartAddress

            // 2. Verifica che il buildId sia effettivamente all'interno di questo buffer
            if (relativeBuildIdOffset >= 0 && relativeBuildIdOffset + 36 <= contentBytes.size) {

                // 3. Estraiamo i 16 byte dall'offset relativo + 12
                val cipherOffset = relativeBuildIdOffset + 12
                val cipherBytes = ByteArray(16)
                System.arraycopy(contentBytes, cipherOffset, cipherBytes, 0, 16)

                // 4. Cifratura AES/ECB/NoPadding
                val secretKeySpec = SecretKeySpec(AES_KEY_BYTES, "AES")
                val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
                val encryptedResult = cipher.doFinal(cipherBytes)

                isSignatureValid = encryptedResult.contentEquals(header!!.signature)
            }
        } catch (e: Exception) {
            isSignatureValid = false
        }
    }

    /**
     * Creates an iterator that reads the file in blocks of a specified size.
     *
     * @param chunkSize The size of each chunk in bytes.
     * @return A [ChunkIterator] for iterating over the file.
     */
    fun getChunkIterator(chunkSize: Int): ChunkIterator {
        return ChunkedBufferIterator(contentBytes.toByteBuffer(), chunkSize)
    }
}
