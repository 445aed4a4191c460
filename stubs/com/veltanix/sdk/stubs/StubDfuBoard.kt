/*
 * Stand-in for a board with a USB DFU bootloader, for machines with no USB device. It enumerates
 * on a StubUsbEngine in run-time mode (DFU interface protocol 0x01) or in DFU mode (protocol 0x02,
 * another product id), with one serial number across both, and answers only the requests the SDK
 * sends, computed from them: DFU DETACH in run-time mode; in DFU mode GET_STATUS, DNLOAD (wIndex
 * is the block number; a zero-length one manifests the blocks received as the new firmware),
 * CLRSTATUS and ABORT, and the vendor commands (erase, bin info, protection, reboot to app),
 * decoded with the SDK's own Decoder. Anything else fails the transfer, as a stall would.
 * Re-enumeration runs on its own thread, after the transfer that caused it has returned.
 */
package com.veltanix.sdk.stubs

import com.veltanix.sdk.product.common.decodeAs
import com.veltanix.sdk.product.dfu.DfuStateCode
import com.veltanix.sdk.product.dfu.DfuUtils
import com.veltanix.sdk.product.dfu.DfuVendorBinInfoPacket
import com.veltanix.sdk.product.dfu.DfuVendorBinaryCmdKind
import com.veltanix.sdk.product.dfu.DfuVendorCmdType
import com.veltanix.sdk.product.dfu.DfuVendorDummyPacket
import com.veltanix.sdk.product.dfu.DfuVendorErasePacket
import com.veltanix.sdk.product.dfu.DfuVendorUtilsCmdKind
import com.veltanix.sdk.usb.core.DFU_INTERFACE_CLASS
import com.veltanix.sdk.usb.core.DFU_INTERFACE_SUBCLASS
import com.veltanix.sdk.usb.core.DFU_MODE_PROTOCOL
import com.veltanix.sdk.usb.core.DFU_RUNTIME_PROTOCOL
import com.veltanix.sdk.usb.core.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.UsbInterfaceDescriptor
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.isDfu
import java.io.IOException
import java.nio.ByteBuffer
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class StubDfuBoard(
    private val engine: StubUsbEngine,
    val serialNumber: String,
    val vendorId: Short = 0x1209,
    val runtimeProductId: Short = 0x0001,
    val dfuProductId: Short = 0x0002,
    val release: Short = 0x0100,
) {
    /** What a caller would check on a real board. */
    @Volatile var firmware = ByteArray(0)
        private set
    @Volatile var binInfoSize: UInt? = null
        private set
    val flashErases = CopyOnWriteArrayList<DfuVendorErasePacket>()
    val externalFlashErases = CopyOnWriteArrayList<DfuVendorErasePacket>()
    @Volatile var protectionDisabledForNextBoot = false
        private set

    /** The device enumerated now, null while the board is away. */
    @Volatile var device: StubUsbDevice? = null
        private set
    private var dfuMode = false

    private var state = DfuStateCode.DFU_IDLE
    private val blocks = TreeMap<Int, ByteArray>()

    fun plugIn(inDfuMode: Boolean = false): StubUsbDevice =
        synchronized(this) { enumerate(inDfuMode) }.also { engine.connect(it) }

    fun unplug() {
        val gone = synchronized(this) { device.also { device = null } } ?: return
        engine.disconnect(gone)
    }

    private fun enumerate(inDfuMode: Boolean): StubUsbDevice {
        dfuMode = inDfuMode
        state = DfuStateCode.DFU_IDLE
        blocks.clear()
        val descriptor = UsbDeviceDescriptor(
            vendorId,
            if (inDfuMode) dfuProductId else runtimeProductId,
            release,
            listOf(
                UsbInterfaceDescriptor(
                    DFU_INTERFACE_CLASS,
                    DFU_INTERFACE_SUBCLASS,
                    if (inDfuMode) DFU_MODE_PROTOCOL else DFU_RUNTIME_PROTOCOL,
                )
            ),
        )
        return StubUsbDevice(descriptor) { Connection(it) }.also { device = it }
    }

    /** Leaves the bus after a short pause and comes back in the other mode, as a board does. */
    private fun reEnumerate(inDfuMode: Boolean) {
        thread(isDaemon = true, name = "stub-board-reenumeration") {
            Thread.sleep(100)
            unplug()
            Thread.sleep(300)
            plugIn(inDfuMode)
        }
    }

    @Synchronized
    private fun transfer(from: StubUsbDevice, requestType: Int, request: Int, index: Int, data: ByteBuffer?): Result<Int> =
        runCatching {
            if (from !== device) throw IOException("No such device")
            when (requestType) {
                0x21 -> classOut(request, index, data?.let { ByteArray(it.remaining()).also(it.duplicate()::get) })
                0xA1 -> classIn(request, data)
                0x40 -> vendorOut(index, data ?: ByteBuffer.allocate(0))
                else -> null
            } ?: throw IOException("Request stalled: type 0x%02x request %d index 0x%04x".format(requestType, request, index))
        }

    private fun classOut(request: Int, blockNumber: Int, bytes: ByteArray?): Int? = when {
        !dfuMode && request == DfuUtils.DETACH.code.toInt() -> 0.also { reEnumerate(inDfuMode = true) }
        !dfuMode -> null
        request == DfuUtils.DOWNLOAD.code.toInt() && bytes != null && bytes.isNotEmpty() -> {
            blocks[blockNumber] = bytes
            state = DfuStateCode.DFU_DNLOAD_IDLE
            bytes.size
        }
        request == DfuUtils.DOWNLOAD.code.toInt() -> {
            firmware = blocks.values.fold(ByteArray(0)) { image, block -> image + block }
            state = DfuStateCode.DFU_MANIFEST
            0.also { reEnumerate(inDfuMode = false) }
        }
        request == DfuUtils.CLEAR_STATUS.code.toInt() || request == DfuUtils.ABORT.code.toInt() -> {
            state = DfuStateCode.DFU_IDLE
            0
        }
        else -> null
    }

    /** GET_STATUS: bStatus OK, bwPollTimeout 0 ms, bState, iString 0. */
    private fun classIn(request: Int, data: ByteBuffer?): Int? {
        if (!dfuMode || request != DfuUtils.GET_STATUS.code.toInt() || data == null) return null
        val status = byteArrayOf(0, 0, 0, 0, state.code, 0)
        val count = minOf(status.size, data.remaining())
        data.put(status, 0, count)
        return count
    }

    private fun vendorOut(command: Int, data: ByteBuffer): Int? {
        if (!dfuMode) return null
        val type = (command shr 8).toByte()
        val kind = command.toByte()
        when {
            type == DfuVendorCmdType.BINARY.code && kind == DfuVendorBinaryCmdKind.SET_BIN_INFO.code ->
                binInfoSize = data.decode<DfuVendorBinInfoPacket>().size
            type != DfuVendorCmdType.UTILS.code -> return null
            kind == DfuVendorUtilsCmdKind.SET_ERASE_NVMC.code -> flashErases += data.decode<DfuVendorErasePacket>()
            kind == DfuVendorUtilsCmdKind.SET_ERASE_EXT_FLASH.code -> externalFlashErases += data.decode<DfuVendorErasePacket>()
            kind == DfuVendorUtilsCmdKind.SET_DISABLE_ACL_FOR_NEXT_BOOT.code -> {
                data.decode<DfuVendorDummyPacket>()
                protectionDisabledForNextBoot = true
            }
            kind == DfuVendorUtilsCmdKind.SET_REBOOT_APP.code -> {
                data.decode<DfuVendorDummyPacket>()
                reEnumerate(inDfuMode = false)
            }
            else -> return null
        }
        return data.remaining()
    }

    private inline fun <reified T : Any> ByteBuffer.decode(): T = Result.success(duplicate()).decodeAs<T>().getOrThrow()

    private inner class Connection(private val usbDevice: StubUsbDevice) : UsbOpenedDevice {
        @Volatile private var closed = false

        override fun serialNumber(): String = serialNumber
        override fun productName(): String = if (isDfu(usbDevice)) "Stub Board DFU" else "Stub Board"
        override fun vendorName(): String = "Stub Devices"

        override fun controlTransfer(
            requestType: Int,
            request: Int,
            value: Int,
            index: Int,
            data: ByteBuffer?,
            timeoutMs: Int,
        ): Result<Int> =
            if (closed) Result.failure(IOException("Connection is closed"))
            else transfer(usbDevice, requestType, request, index, data)

        override fun close() {
            closed = true
        }
    }
}
