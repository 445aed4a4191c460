/*
 * Checks the firmware file parser and the helpers around it. BinaryFile is checked for its header,
 * its CRC and signature checks, and the exceptions it throws on bad input. The chunk iterators are
 * checked over a buffer and over a file with one shared set of assertions. Version is checked for
 * parsing, 16-bit packing, ordering and printing, and the byte helpers for conversion, console
 * printing and decoding through decodeAs.
 */
package com.veltanix.sdk

import com.veltanix.sdk.product.common.BaseIterator
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.common.BinaryFileException
import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.product.common.ChunkedBufferIterator
import com.veltanix.sdk.product.common.ChunkedFileIterator
import com.veltanix.sdk.product.common.Version
import com.veltanix.sdk.product.common.decodeAs
import com.veltanix.sdk.product.common.decodeToString
import com.veltanix.sdk.product.common.printAsCStyleArray
import com.veltanix.sdk.product.common.printContentAsTable
import com.veltanix.sdk.product.common.toNullTerminatedUByteArray
import com.veltanix.sdk.product.common.toUByteArray
import com.veltanix.sdk.product.dfu.DfuVendorErasePacket
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.ByteBuffer
import java.nio.file.Path
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class FirmwareTest {

    /**
     * Copies the chunk's remaining bytes through a duplicate, so the chunk's own position does not
     * move and it can be read again.
     */
    private fun Chunk.bytes() = ByteArray(data.remaining()).also { data.duplicate().get(it) }

    @Test
    fun `valid firmware file gives its header, checks and chunks`() {
        // The dirty image sets the beta flag; a file made without it reads back with beta false.
        val image = firmwareImage(dirty = true)
        val file = BinaryFile(firmwareFile(image.copyOf()))
        val header = assertNotNull(file.header)
        assertEquals(Version(beta = true, major = 1, minor = 2, patch = 3), header.version)
        // The descriptor sits at DESCRIPTOR_OFFSET in the file, and the header's addresses are
        // that offset and the build id offset added to FLASH_BASE; the vector table address is
        // FLASH_BASE itself.
        assertEquals(DESCRIPTOR_OFFSET, header.fileOffset)
        assertEquals(FLASH_BASE + DESCRIPTOR_OFFSET, header.address)
        assertEquals(FLASH_BASE + BUILD_ID_OFFSET, header.buildIdAddress)
        assertEquals(FLASH_BASE, header.vtor)
        assertEquals(image.size, header.binSize)
        assertEquals(0x65432101, header.timestamp)
        assertTrue(file.isCrcValid)
        assertTrue(file.isSignatureValid)
        // With chunks of 100 bytes, 11 chunks means the image is 1001 to 1100 bytes long; joining
        // the chunks gives the image back exactly.
        val chunks = file.getChunkIterator(100)
        assertEquals(11, chunks.totalSize())
        assertContentEquals(image, chunks.asSequence().map { it.bytes() }.reduce(ByteArray::plus))

        assertEquals(Version(false, 1, 2, 3), BinaryFile(firmwareFile()).header?.version)
    }

    @Test
    fun `damaged firmware files fail their checks or throw`() {
        // The two checks are independent: a byte flipped at 900 fails only the CRC, and one
        // flipped at DESCRIPTOR_OFFSET + 14 fails only the signature.
        val flippedData = BinaryFile(firmwareFile(flip = 900))
        assertFalse(flippedData.isCrcValid)
        assertTrue(flippedData.isSignatureValid)
        val flippedSignature = BinaryFile(firmwareFile(flip = DESCRIPTOR_OFFSET + 14))
        assertTrue(flippedSignature.isCrcValid)
        assertFalse(flippedSignature.isSignatureValid)

        // Construction throws a typed exception: no file, 200 zero bytes with no magic number, or
        // an image cut to DESCRIPTOR_OFFSET + 50 bytes, which is too short for the descriptor.
        assertFailsWith<BinaryFileException.FileNotFound> { BinaryFile(Path.of("target/no-such-firmware.bin")) }
        assertFailsWith<BinaryFileException.MagicNumberNotFound> { BinaryFile(firmwareFile(ByteArray(200))) }
        assertFailsWith<BinaryFileException.InvalidDescriptor> {
            BinaryFile(firmwareFile(firmwareImage().copyOf(DESCRIPTOR_OFFSET + 50)))
        }
    }

    @Test
    fun `chunk iterators split their bytes into numbered chunks`() {
        val data = ByteArray(10) { it.toByte() }
        // Ten bytes in chunks of 4 gives 3 chunks of 4, 4 and 2 bytes with ids from 1; after the
        // first chunk, progress is 4/10 = 0.4 with 6 bytes remaining. restart rewinds to the
        // start, and next past the end fails.
        fun check(iterator: BaseIterator<Chunk>) {
            assertEquals(3, iterator.totalSize())
            assertEquals(1, iterator.next().id)
            assertEquals(0.4f, iterator.progress())
            assertEquals(6, iterator.remaining())
            iterator.restart()
            val chunks = iterator.asSequence().toList()
            assertEquals(listOf(1, 2, 3), chunks.map { it.id })
            assertEquals(listOf(4, 4, 2), chunks.map { it.data.remaining() })
            assertContentEquals(data, chunks.map { it.bytes() }.reduce(ByteArray::plus))
            assertFalse(iterator.hasNext())
            assertFails { iterator.next() }
        }
        val buffered = ChunkedBufferIterator(ByteBuffer.wrap(data), 4).also { check(it) }
        // totalSize is worked out again after each change of buffer or read size.
        buffered.updateBuffer(ByteBuffer.allocate(20))
        assertEquals(5, buffered.totalSize())
        buffered.updateReadSize(6)
        assertEquals(2, buffered.totalSize())
        check(ChunkedFileIterator(firmwareFile(data).toString(), 4))
        // Closing after one chunk ends the iteration, so hasNext is false even though bytes
        // remain.
        val stopped = ChunkedFileIterator(firmwareFile(data).toString(), 4).apply { next(); close() }
        assertFalse(stopped.hasNext())
    }

    @Test
    fun `versions parse, pack, order and print`() {
        // A "-beta" suffix sets beta, a missing patch becomes 0, a part that is not a number such
        // as "x" becomes 0, and surrounding spaces are ignored.
        assertEquals(Version(true, 1, 2, 0), Version.fromString("1.2-beta"))
        assertEquals(Version(false, 1, 0, 3), Version.fromString(" 1.x.3 "))
        val version = Version(false, 1, 2, 3)
        // Packing uses beta in bit 15, major in bits 14-11, minor in bits 10-7 and patch in bits
        // 6-0: 1<<11 + 2<<7 + 3 = 2048 + 256 + 3 = 2307. An all-ones short therefore gives beta
        // with 15, 15 and 127.
        assertEquals(2307, version.toUShort().toInt())
        assertEquals(version, Version.fromShort(2307.toShort()))
        assertEquals(Version(true, 15, 15, 127), Version.fromShort(0xFFFF.toUShort()))
        // Ordering is numeric, so 1.10.0 comes after 1.2.3, and a beta sorts before the release
        // with the same numbers.
        assertEquals(
            listOf(Version(true, 1, 2, 3), version, Version(false, 1, 10, 0)),
            listOf(Version(false, 1, 10, 0), version, Version(true, 1, 2, 3)).sorted()
        )
        assertEquals("1.2.3", version.toString())
        assertEquals("1.2.3.beta", Version(true, 1, 2, 3).toString())
    }

    @Test
    fun `byte helpers convert, print and decode`() {
        // The array gets a terminating 0 byte, which decodeToString leaves out; toUByteArray
        // starts at the buffer's position, so from position 1 it gives 2, 3.
        val text = "abc".toNullTerminatedUByteArray()
        assertEquals(listOf<UByte>(0x61u, 0x62u, 0x63u, 0u), text.toList())
        assertEquals("abc", text.decodeToString())
        assertEquals(listOf<UByte>(2u, 3u), ByteBuffer.wrap(byteArrayOf(1, 2, 3)).position(1).toUByteArray().toList())

        val out = ByteArrayOutputStream()
        val console = System.out
        // Standard output is swapped for a capture stream and always put back in finally, so a
        // failure cannot leave the console redirected.
        System.setOut(PrintStream(out, true))
        try {
            ByteBuffer.wrap(byteArrayOf(0x41, 0x42, 0x00, 0x7F, 0x10)).printContentAsTable()
            ByteBuffer.wrap(byteArrayOf(0x01, 0xAB.toByte())).printAsCStyleArray("fw")
        } finally {
            System.setOut(console)
        }
        // Each table row shows an 8-digit hex offset, then the bytes with a wider gap after the
        // fourth, padded to 54 characters, then an ASCII column with '.' for 0x00, 0x7F and 0x10.
        // The C array gets an upper-cased SIZE define and upper-case hex bytes.
        assertEquals(
            "0x00000000  | " + "41 42 00 7f   10 ".padEnd(54) + " | AB... |\n" +
                "#define FW_SIZE 2\nuint8_t fw[FW_SIZE] = {\n0x01, 0xAB\n};\n",
            out.toString()
        )

        // decodeAs reads a successful buffer with the little-endian layout; a failure passes
        // through as the same exception instance.
        val packet = Result.success(ByteBuffer.wrap(byteArrayOf(4, 3, 2, 1, 0, 0x10, 0, 0)))
        assertEquals(DfuVendorErasePacket(0x01020304u, 0x1000u), packet.decodeAs<DfuVendorErasePacket>().getOrThrow())
        val failure = IllegalStateException("no data")
        assertSame(failure, Result.failure<ByteBuffer>(failure).decodeAs<DfuVendorErasePacket>().exceptionOrNull())
    }
}
