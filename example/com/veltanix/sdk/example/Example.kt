/*
 * The SDK's example: a registry follows the USB devices, and a firmware file is written to a board
 * over USB DFU with the DFU module's story. The USB host and the board are the stand-ins in stubs/.
 *
 * Run with: mvn -B -q test-compile exec:java [-Dexec.args=path/to/firmware.bin]
 */
package com.veltanix.sdk.example

import com.veltanix.sdk.product.ProductRegistry
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.dfu.DfuUtils
import com.veltanix.sdk.product.operations.StoryProgress
import com.veltanix.sdk.product.operations.executeStory
import com.veltanix.sdk.stubs.StubDfuBoard
import com.veltanix.sdk.stubs.StubUsbEngine
import com.veltanix.sdk.usb.core.interfaceClassRequestWrite
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/**
 * Plugs the board in before the registry starts, so start already finds it; products().single()
 * throws unless exactly one product was made.
 */
fun main(args: Array<String>) {
    val path = Path.of(args.firstOrNull() ?: "example/sample-firmware.bin")

    val engine = StubUsbEngine()
    val board = StubDfuBoard(engine, serialNumber = "EXAMPLE-0001")
    board.plugIn()

    val registry = ExampleRegistry(engine)
    registry.addListener(object : ProductRegistry.Listener<ExampleProduct> {
        override fun onProductAdded(product: ExampleProduct) = println("Product added: ${product.infos()}")
        override fun onProductRemoved(product: ExampleProduct) = println("Product removed: ${product.infos()}")
    })
    registry.start()
    val product = registry.products().single()

    val file = BinaryFile(path)
    // header may be null, which prints as "null"; these values are only shown here, while dfuStory
    // itself rejects a file that fails its CRC or signature check.
    println("Firmware $path: version ${file.header?.version}, CRC valid: ${file.isCrcValid}, signature valid: ${file.isSignatureValid}")

    // dfuStory throws IllegalStateException on a bad file; the registry is stopped before
    // exitProcess, which never returns.
    val story = try {
        product.dfuModule().dfuStory<ExampleProduct>("firmware-update", file) {
            reboot {
                // DFU DETACH makes the board come back in DFU mode.
                operation("detach") { p, _ ->
                    p.dfuModule().withOpenedDevice { device ->
                        interfaceClassRequestWrite(device, DfuUtils.DETACH.code, data = null, timeout = 1000)
                    }
                }
            }
        }
    } catch (e: IllegalStateException) {
        println("Error: ${e.message}")
        registry.stop()
        exitProcess(1)
    }

    // runBlocking holds main until the story's Result arrives, and each progress event is printed
    // as it comes.
    val result = runBlocking { product.executeStory(story, { println("  ${describe(it)}") }).await() }
    println("Update result: $result")

    // The file is read again byte for byte; equal sizes and CRC32 values show the board now holds
    // exactly the file.
    val fileBytes = Files.readAllBytes(path)
    println("Board firmware: ${board.firmware.size} bytes, CRC32 ${crc32(board.firmware)}")
    println("File firmware:  ${fileBytes.size} bytes, CRC32 ${crc32(fileBytes)}")
    // The registry is stopped on both paths; the exit status is 1 only when the story failed.
    registry.stop()
    if (result.isFailure) exitProcess(1)
}

/**
 * The value is printed as 8 lower-case hex digits with leading zeros, so 0x1a2b gives "00001a2b".
 */
private fun crc32(bytes: ByteArray): String = "%08x".format(CRC32().apply { update(bytes) }.value)

/**
 * One line per progress event: progress is a fraction, so 0.5 prints as "progress 50%", and a
 * failed operation shows its exception's message, or null when there is none.
 */
private fun describe(event: StoryProgress): String = when (event) {
    is StoryProgress.WillStart -> "will start, weight ${event.totalOperationCount}"
    is StoryProgress.WillStartOperation -> "start ${event.operation.key.name}"
    is StoryProgress.WillRetryOperation -> "again ${event.operation.key.name}"
    is StoryProgress.DidEndOperation ->
        "end ${event.operation.key.name}" + if (event.result.isSkipped) " (skipped)" else ""
    is StoryProgress.DidFailOperation ->
        "failed ${event.operation.key.name}: ${event.result.result.exceptionOrNull()?.message}"
    is StoryProgress.ProgressUpdate -> "progress %.0f%%".format(event.progress * 100)
    is StoryProgress.DidEnd -> "end of story"
}
