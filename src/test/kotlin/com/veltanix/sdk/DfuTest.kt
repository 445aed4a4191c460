/*
 * Exercises the DFU module against the stub board, with a Rig bundling a registry, its product and
 * the board for each test. A full story takes a board from run-time mode through DFU mode and back
 * with the image written. Damaged files are refused when the story is built, and a board that is
 * not idle stops the story. Single DFU operations are checked on a board in DFU mode, and their
 * skipping in run-time mode. The USB core's encoder, decoder, command word and isDfu are checked
 * too. Every test stops its registry at the end.
 */
package com.veltanix.sdk

import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.product.dfu.DfuStateCode
import com.veltanix.sdk.product.dfu.DfuStatusPacket
import com.veltanix.sdk.product.dfu.DfuUtils
import com.veltanix.sdk.product.dfu.DfuVendorErasePacket
import com.veltanix.sdk.product.dfu.statusName
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationError
import com.veltanix.sdk.product.operations.executeOperation
import com.veltanix.sdk.product.operations.executeStory
import com.veltanix.sdk.usb.core.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.interfaceClassRequestWrite
import com.veltanix.sdk.usb.core.isDfu
import com.veltanix.sdk.usb.core.serializer.Decoder
import com.veltanix.sdk.usb.core.serializer.Encoder
import com.veltanix.sdk.usb.core.wIndexCreator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.KSerializer
import org.junit.jupiter.api.Test

class DfuTest {

    /**
     * Same story as the example; dfuStory checks the file's CRC and signature while the story is
     * built, so a damaged file throws here, before anything runs.
     */
    private fun update(product: ExampleProduct, file: BinaryFile) =
        product.dfuModule().dfuStory<ExampleProduct>("update", file) {
            reboot {
                operation("detach") { p, _ ->
                    p.dfuModule().withOpenedDevice { device ->
                        interfaceClassRequestWrite(device, DfuUtils.DETACH.code, data = null, timeout = 1000)
                    }
                }
            }
        }

    /**
     * Runs one operation through the product's queue and waits for its Result.
     */
    private suspend fun <O> ExampleProduct.run(op: Operation<ExampleProduct, O>) = executeOperation(op).await()

    /**
     * Asks the board for its DFU state directly through the executor; getOrThrow makes a refused
     * request fail the test at once.
     */
    private fun ExampleProduct.state() = dfuModule().dfuExecutor().getStatus().getOrThrow().state

    /**
     * Sends one chunk, id 1 with a single byte, which takes an idle board to DFU_DNLOAD_IDLE, as
     * the next test checks; a story or a clear then finds that state.
     */
    private fun ExampleProduct.download() =
        runBlocking { dfuModule().dfuExecutor().downloadChunk(Chunk(1, ByteBuffer.wrap(byteArrayOf(1)))).getOrThrow() }

    @Test
    fun `dfu story writes the firmware to a board in run-time mode`() = runBlocking<Unit> {
        val rig = Rig()
        val product = rig.product
        // The file gets a copy, so the expected image stays a separate array from whatever
        // firmwareFile does with its input.
        val image = firmwareImage()
        val opens = product.openAtEachMount()
        val result = product.executeStory(update(product, BinaryFile(firmwareFile(image.copyOf())))).await()
        assertTrue(result.isSuccess, "$result")
        // Three entries, all true: the board is mounted three times during the story, and each
        // mount opened the device.
        assertEquals(listOf(true, true, true), opens)
        assertContentEquals(image, rig.board.firmware)
        // Across the reboots the registry keeps the very same product; it ends on the board's
        // current device, back in run-time mode.
        assertSame(product, rig.registry.products().single())
        assertSame(rig.board.device, product.mountedDevice().value)
        assertFalse(product.isDfu())
        rig.registry.stop()
    }

    @Test
    fun `dfu story refuses a bad file and stops on a board that is not idle`() = runBlocking<Unit> {
        val rig = Rig(inDfuMode = true)
        val product = rig.product
        // A byte flipped at 900 breaks the CRC, and one flipped inside the descriptor breaks the
        // signature; both throw while the story is built, each with its own message.
        assertEquals("Binary is not valid. CRC check failed.", assertFailsWith<IllegalStateException> {
            update(product, BinaryFile(firmwareFile(flip = 900)))
        }.message)
        assertEquals("Binary is not valid. Signature check failed.", assertFailsWith<IllegalStateException> {
            update(product, BinaryFile(firmwareFile(flip = DESCRIPTOR_OFFSET + 20)))
        }.message)

        // One download leaves the board in DFU_DNLOAD_IDLE, so the story stops after its reboot
        // step with that state in the message, and nothing is written: the board's firmware stays
        // at 0 bytes.
        product.download()
        val result = product.executeStory(update(product, BinaryFile(firmwareFile()))).await()
        assertEquals("Invalid state DFU_DNLOAD_IDLE after reboot in dfu", result.exceptionOrNull()?.message)
        assertEquals(0, rig.board.firmware.size)
        rig.registry.stop()
    }

    @Test
    fun `single dfu operations reach a board in dfu mode`() = runBlocking<Unit> {
        val rig = Rig(inDfuMode = true)
        val product = rig.product
        val module = product.dfuModule()
        // A freshly plugged board in DFU mode reports an all-zero status in DFU_IDLE.
        assertEquals(DfuStatusPacket(0u, 0u, 0u, 0u, DfuStateCode.DFU_IDLE, 0u), product.run(module.getStatusOperation()).getOrThrow())

        product.download()
        assertEquals(DfuStateCode.DFU_DNLOAD_IDLE, product.state())
        // clearStatus and abort each bring a board in DFU_DNLOAD_IDLE back to DFU_IDLE; abort is
        // called on the executor directly, not as an operation.
        assertTrue(product.run(module.clearStatusOperation()).isSuccess)
        assertEquals(DfuStateCode.DFU_IDLE, product.state())
        product.download()
        assertTrue(module.dfuExecutor().abort().isSuccess)
        assertEquals(DfuStateCode.DFU_IDLE, product.state())

        // The vendor operations are recorded by the stub board, which lets the test check that the
        // size and the address and length pairs arrive unchanged.
        assertTrue(product.run(module.setBinInfoOperation(1024u)).isSuccess)
        assertTrue(product.run(module.eraseFlashOperation(0x10000u, 0x2000u)).isSuccess)
        assertTrue(product.run(module.eraseExtFlashOperation(0x0u, 0x800000u)).isSuccess)
        assertTrue(module.dfuExecutor().disableProtectionForNextBoot().isSuccess)
        assertEquals(1024u, rig.board.binInfoSize)
        assertEquals(listOf(DfuVendorErasePacket(0x10000u, 0x2000u)), rig.board.flashErases)
        assertEquals(listOf(DfuVendorErasePacket(0x0u, 0x800000u)), rig.board.externalFlashErases)
        assertTrue(rig.board.protectionDisabledForNextBoot)

        // The board leaves DFU mode and is enumerated again without the test waiting for it, so
        // waitUntil polls until the registry's single product is in run-time mode.
        assertTrue(product.run(module.exitDfuOperation()).isSuccess)
        waitUntil("run-time mode") { rig.registry.products().singleOrNull()?.isDfu() == false }
        rig.registry.stop()
    }

    @Test
    fun `dfu operations are skipped in run-time mode`() = runBlocking<Unit> {
        val rig = Rig()
        val product = rig.product
        val module = product.dfuModule()
        // Every DFU operation fails with OperationError.Skipped on a board in run-time mode, and
        // none reaches the board, so binInfoSize stays null.
        listOf<Operation<ExampleProduct, *>>(
            module.getStatusOperation(), module.clearStatusOperation(), module.setBinInfoOperation(1u),
            module.eraseFlashOperation(0u, 1u), module.eraseExtFlashOperation(0u, 1u), module.exitDfuOperation(),
        ).forEach { assertIs<OperationError.Skipped>(product.run(it).exceptionOrNull()) }
        assertEquals(null, rig.board.binInfoSize)

        // statusName gives a name for a known code, 4 giving ERR_ERASE; a code it has no name for
        // prints in hex, so 0x20 gives "0x20".
        val status = DfuStatusPacket(4u, 0u, 0u, 0u, DfuStateCode.DFU_ERROR, 0u)
        assertEquals("ERR_ERASE", status.statusName())
        assertEquals("0x20", status.copy(status = 0x20u).statusName())
        rig.registry.stop()
    }

    @Test
    fun `usb core encodes packets, builds requests and reports refusals`() {
        fun <T> encode(serializer: KSerializer<T>, value: T) =
            ByteArrayOutputStream().also { Encoder(DataOutputStream(it)).encodeSerializableValue(serializer, value) }.toByteArray()

        // Little-endian 32-bit fields: 0x01020304 goes out as 04 03 02 01, and 0x1000 as 00 10 00
        // 00.
        assertContentEquals(byteArrayOf(4, 3, 2, 1, 0, 0x10, 0, 0),
            encode(DfuVendorErasePacket.serializer(), DfuVendorErasePacket(0x01020304u, 0x1000u)))
        val status = DfuStatusPacket(0x0Bu, 0x10u, 0x27u, 0u, DfuStateCode.DFU_ERROR, 0xFFu)
        val bytes = encode(DfuStatusPacket.serializer(), status)
        // Six single-byte fields: the enum goes out as its ordinal, 0x0A for DFU_ERROR, and 0xFF
        // as the signed byte -1; decoding the bytes gives back an equal packet.
        assertContentEquals(byteArrayOf(0x0B, 0x10, 0x27, 0, 0x0A, -1), bytes)
        assertEquals(status, Decoder(DataInputStream(ByteArrayInputStream(bytes))).decodeSerializableValue(DfuStatusPacket.serializer()))

        // Type goes to the high byte and kind to the low byte; masking with 0xFF keeps the
        // sign-extended 0x81 from filling the high bits, so the result is 0x81FF.
        assertEquals(0x0203.toShort(), wIndexCreator(0x02, 0x03))
        assertEquals(0x81FF.toShort(), wIndexCreator(0x81.toByte(), 0xFF.toByte()))

        val rig = Rig()
        // A board in run-time mode is not in DFU mode, and neither is a device with no interfaces
        // at all.
        assertFalse(isDfu(rig.board.device!!))
        assertFalse(isDfu(object : com.veltanix.sdk.usb.core.UsbDevice {
            override fun descriptor() = UsbDeviceDescriptor(1, 2, 3, emptyList())
        }))
        // The status request fails while the board is in run-time mode; once the board is plugged
        // in again in DFU mode, isDfu turns true.
        assertTrue(rig.product.dfuModule().dfuExecutor().getStatus().isFailure)
        rig.board.unplug()
        rig.board.plugIn(inDfuMode = true)
        assertTrue(isDfu(rig.board.device!!))
        rig.registry.stop()
    }
}
