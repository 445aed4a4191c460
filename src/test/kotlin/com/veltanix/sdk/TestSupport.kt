/*
 * Test helpers: a stand-in board plugged into a started example registry, a wait for what another
 * thread does, a record of whether each mount of a product came with its connection open,
 * and a firmware image in the layout BinaryFile reads: a descriptor at
 * DESCRIPTOR_OFFSET, a GNU build-id note at BUILD_ID_OFFSET, the CRC32 from descriptor byte 80 to
 * the end, and the signature under the key the code holds (its 16-byte placeholder).
 */
package com.veltanix.sdk

import com.veltanix.sdk.example.ExampleProduct
import com.veltanix.sdk.example.ExampleRegistry
import com.veltanix.sdk.product.UsbProduct
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.stubs.StubDfuBoard
import com.veltanix.sdk.stubs.StubUsbEngine
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.test.fail
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class Rig(inDfuMode: Boolean = false, removeScheduleDuration: Duration = 10.seconds) {
    val engine = StubUsbEngine()
    val board = StubDfuBoard(engine, serialNumber = "SN-0001").also { it.plugIn(inDfuMode) }
    val registry = ExampleRegistry(engine, removeScheduleDuration).also { it.start() }
    val product: ExampleProduct get() = registry.products().single()
}

fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.nanoTime() + 5_000_000_000
    while (!condition()) {
        if (System.nanoTime() > end) fail("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** For each device the product's mounted flow emits, whether its connection was published by then. */
fun UsbProduct.openAtEachMount(): List<Boolean> = CopyOnWriteArrayList<Boolean>().also { seen ->
    CoroutineScope(Dispatchers.Unconfined).launch {
        mountedDevice().filterNotNull().collect { seen += openDevice().value != null }
    }
}

const val FLASH_BASE = 0x10000
const val DESCRIPTOR_OFFSET = 256
const val BUILD_ID_OFFSET = 512

fun firmwareImage(size: Int = 1024, dirty: Boolean = false): ByteArray {
    val image = ByteArray(size) { (it * 31 + 7).toByte() }
    val note = ByteBuffer.wrap(image, BUILD_ID_OFFSET, 36).slice().order(ByteOrder.LITTLE_ENDIAN)
    note.putInt(4).putInt(20).putInt(3).put("GNU\u0000".toByteArray())
    val descriptor = ByteBuffer.wrap(image, DESCRIPTOR_OFFSET, 96).slice().order(ByteOrder.LITTLE_ENDIAN)
    descriptor.putInt(0, FLASH_BASE + DESCRIPTOR_OFFSET).putInt(4, BinaryFile.MAGIC_NUMBER)
        .put(12, 1).put(13, 16)
        .put(72, 1).put(73, 2).put(74, 3).put(75, if (dirty) 1 else 0)
        .putInt(76, 0x65432101).putInt(80, 0x0C0FFEE0)
        .putInt(84, FLASH_BASE + BUILD_ID_OFFSET).putInt(88, FLASH_BASE).putInt(92, size)
    val cipher = Cipher.getInstance("AES/ECB/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(ByteArray(16), "AES"))
    descriptor.put(14, cipher.doFinal(image, BUILD_ID_OFFSET + 12, 16))
    val crc = CRC32().apply { update(image, DESCRIPTOR_OFFSET + 80, size - DESCRIPTOR_OFFSET - 80) }
    descriptor.putInt(8, crc.value.toInt())
    return image
}

/** Writes the image to a temporary file, with byte [flip] inverted when given. */
fun firmwareFile(image: ByteArray = firmwareImage(), flip: Int? = null): Path =
    Files.createTempFile("firmware", ".bin").also { path ->
        flip?.let { image[it] = image[it].toInt().inv().toByte() }
        Files.write(path, image)
        path.toFile().deleteOnExit()
    }
