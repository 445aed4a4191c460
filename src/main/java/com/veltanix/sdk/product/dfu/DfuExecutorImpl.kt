/*
 * Drives a USB DFU device over one opened connection, which is the only state held and is shared
 * by every call. Standard DFU class requests (clear status, abort, get status, download) go to the
 * interface; vendor commands (binary info, erase, reboot, protection) go to the device, each with
 * a payload that Encoder serializes into a direct ByteBuffer. A download has two steps:
 * downloadChunk writes a block, then pollUntil reads GET_STATUS again and again, waiting between
 * reads, until the device reaches the wanted state. Most methods report through Result, but some
 * paths throw through getOrThrow, check or withTimeout.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import com.veltanix.sdk.usb.core.deviceVendorRequestWrite
import com.veltanix.sdk.usb.core.interfaceClassRequestRead
import com.veltanix.sdk.usb.core.interfaceClassRequestWrite
import com.veltanix.sdk.usb.core.serializer.Decoder
import com.veltanix.sdk.usb.core.serializer.Encoder
import com.veltanix.sdk.usb.core.wIndexCreator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.serializer

/**
 * Every request goes through openDfuDevice, so calls on one instance reach the same device.
 */
internal class DfuExecutorImpl(private val openDfuDevice: UsbOpenedDevice) : DfuExecutor {

    /**
     * Polls GET_STATUS until the device reaches the expected DFU state or returns DFU_ERROR.
     */
    private suspend fun pollUntil(state: DfuStateCode): Result<DfuStatusPacket> {
        // The loop has no bound of its own: it ends only on the wanted state or DFU_ERROR, so
        // callers must limit it, as downloadChunk does with withTimeout.
        while (true) {
            // A failed status read gives null here; it is neither a match nor an error, so the
            // loop waits MIN_POLL_INTERVAL_MS and tries again.
            val packet = getStatus().getOrNull()
            if (packet?.state == state) return Result.success(packet)
            if (packet?.state == DfuStateCode.DFU_ERROR) {
                return Result.failure(
                    IllegalStateException("DFU_ERROR while waiting for state: $state, status ${packet.statusName()}")
                )
            }
            // Wait for the device's poll timeout, but at least MIN_POLL_INTERVAL_MS.
            val delayMs = packet?.let { pollTimeoutMs(it).coerceAtLeast(MIN_POLL_INTERVAL_MS) }
                ?: MIN_POLL_INTERVAL_MS
            // Device timeout bytes 0x10, 0x27, 0x00 give 10000 ms; all-zero bytes give 0, raised
            // to 10 ms.
            delay(delayMs)
        }
    }

    /**
     * Throws instead of returning Result: the status read rethrows its failure, and check throws
     * IllegalStateException when the state is anything other than DFU_IDLE.
     */
    private fun ensureIdleDfu() {
        val status = getStatus().getOrThrow()
        check(status.state == DfuStateCode.DFU_IDLE) { "Not DFU_IDLE. Found ${status.state}" }
    }

    /**
     * A class request with no data stage.
     */
    override fun clearStatus(): Result<Unit> =
        interfaceClassRequestWrite(
            device = openDfuDevice,
            request = DfuUtils.CLEAR_STATUS.code,
            data = null,
            timeout = 1000,
        )

    override fun abort(): Result<Unit> =
        interfaceClassRequestWrite(
            device = openDfuDevice,
            request = DfuUtils.ABORT.code,
            data = null,
            timeout = 1000,
        )

    /**
     * Asks for six bytes; whatever the buffer holds from its position to its limit is decoded as a
     * DfuStatusPacket.
     */
    override fun getStatus(): Result<DfuStatusPacket> =
        interfaceClassRequestRead(
            device = openDfuDevice,
            request = DfuUtils.GET_STATUS.code,
            wValue = 0,
            wIndex = 0,
            wLength = 6,
            timeout = 1000,
        ).map { byteBuffer ->
            val bytes = ByteArray(byteBuffer.remaining())
            // Copies the remaining bytes out so the stream-based Decoder can read them.
            byteBuffer.get(bytes)

            ByteArrayInputStream(bytes).let { byteIs ->
                DataInputStream(byteIs).let { dis ->
                    Decoder(dis).decodeSerializableValue(DfuStatusPacket.serializer())
                }
            }
        }

    /**
     * Unlike downloadChunk, this sends no data and does not poll the state afterwards.
     */
    override fun manifestNewFirmware(blockNumber: Int): Result<Unit> {
        // Manifest happens as a zero-length download sent to the right wIndex
        return interfaceClassRequestWrite(
            device = openDfuDevice,
            request = DfuUtils.DOWNLOAD.code,
            wIndex = blockNumber.toShort(),
            data = null,
            timeout = 2000,
        )
    }

    override suspend fun downloadChunk(chunk: Chunk, pollTimeout: Duration): Result<Unit> {
        // A failed write throws here instead of returning a failure Result.
        interfaceClassRequestWrite(
            device = openDfuDevice,
            request = DfuUtils.DOWNLOAD.code,
            wIndex = chunk.id.toShort(),
            data = chunk.data,
            timeout = 2000,
        ).getOrThrow()

        // If DFU_DNLOAD_IDLE is not reached within pollTimeout, withTimeout throws and cancels the
        // polling. A DFU_ERROR result is rethrown by getOrThrow.
        withTimeout(pollTimeout) {
            pollUntil(DfuStateCode.DFU_DNLOAD_IDLE).getOrThrow()
        }.let { status ->
            if (status.status != DfuStatusCode.OK.code.toUByte()) {
                // The device can reach DFU_DNLOAD_IDLE and still report a status other than OK;
                // that case is returned as a failure, not thrown.
                return Result.failure(IllegalStateException("DFU Download failed state=${status.state} status=${status.status}"))
            }
        }

        return Result.success(Unit)
    }

    override fun setBinInfo(size: Int): Result<Unit> {
        // A negative size wraps to a large unsigned value; it is sent as the payload, not as the
        // request's value field.
        val binSize = size.toUInt()
        // The request code is built from the vendor command type and kind, so the same vendor
        // write can carry different commands.
        val wIndex = wIndexCreator(
            type = DfuVendorCmdType.BINARY.code,
            kind = DfuVendorBinaryCmdKind.SET_BIN_INFO.code
        )

        val wData = ByteArrayOutputStream().let { byteOs ->
            DataOutputStream(byteOs).let { dos ->
                Encoder(dos).encodeSerializableValue(serializer<UInt>(), binSize)
            }
            byteOs.toByteArray()
        }

        // A direct buffer sized exactly to the encoded bytes.
        val buffer = ByteBuffer.allocateDirect(wData.size)
        buffer.put(wData)
        // flip sets the position back to 0 and the limit to the bytes written; without it the
        // write would see no remaining data.
        buffer.flip()

        return deviceVendorRequestWrite(
            device = openDfuDevice,
            data = buffer,
            direction = 0,
            request = wIndex,
            value = 0,
            timeout = 100.milliseconds,
        )
    }

    override fun exit(): Result<Unit> {
        // A fixed payload carried with the reboot command.
        val data = DfuVendorDummyPacket(data = 0u, magicNumber = 0x01u)
        val wIndex = wIndexCreator(
            type = DfuVendorCmdType.UTILS.code,
            kind = DfuVendorUtilsCmdKind.SET_REBOOT_APP.code
        )

        val wData = ByteArrayOutputStream().let { byteOs ->
            DataOutputStream(byteOs).let { dos ->
                Encoder(dos).encodeSerializableValue(DfuVendorDummyPacket.serializer(), data)
            }
            byteOs.toByteArray()
        }

        val buffer = ByteBuffer.allocateDirect(wData.size)
        buffer.put(wData)
        buffer.flip()

        // A failed reboot request is reported as success.
        return deviceVendorRequestWrite(
            device = openDfuDevice,
            data = buffer,
            direction = 0,
            request = wIndex,
            value = 0,
            timeout = 100.milliseconds,
        ).recoverCatching { deviceException ->
            Result.success(Unit)
        }
    }

    /**
     * Uses the same packet layout as eraseFlash and differs only in the command kind; it has a
     * longer timeout than the 100 ms commands.
     */
    override fun eraseExternalFlash(address: UInt, size: UInt): Result<Unit> {
        val data = DfuVendorErasePacket(address = address, size = size)
        val wIndex = wIndexCreator(
            type = DfuVendorCmdType.UTILS.code,
            kind = DfuVendorUtilsCmdKind.SET_ERASE_EXT_FLASH.code
        )

        val wData = ByteArrayOutputStream().let { byteOs ->
            DataOutputStream(byteOs).let { dos ->
                Encoder(dos).encodeSerializableValue(DfuVendorErasePacket.serializer(), data)
            }
            byteOs.toByteArray()
        }

        val buffer = ByteBuffer.allocateDirect(wData.size)
        buffer.put(wData)
        buffer.flip()

        return deviceVendorRequestWrite(
            device = openDfuDevice,
            data = buffer,
            direction = 0,
            request = wIndex,
            value = 0,
            timeout = 2000.milliseconds,
        )
    }

    /**
     * Same payload as eraseExternalFlash, sent with the SET_ERASE_NVMC kind.
     */
    override fun eraseFlash(address: UInt, size: UInt): Result<Unit> {
        val data = DfuVendorErasePacket(address = address, size = size)
        val wIndex = wIndexCreator(
            type = DfuVendorCmdType.UTILS.code,
            kind = DfuVendorUtilsCmdKind.SET_ERASE_NVMC.code
        )

        val wData = ByteArrayOutputStream().let { byteOs ->
            DataOutputStream(byteOs).let { dos ->
                Encoder(dos).encodeSerializableValue(DfuVendorErasePacket.serializer(), data)
            }
            byteOs.toByteArray()
        }

        val buffer = ByteBuffer.allocateDirect(wData.size)
        buffer.put(wData)
        buffer.flip()

        return deviceVendorRequestWrite(
            device = openDfuDevice,
            data = buffer,
            direction = 0,
            request = wIndex,
            value = 0,
            timeout = 2000.milliseconds,
        )
    }

    /**
     * Sends the same fixed payload as exit, but with the SET_DISABLE_ACL_FOR_NEXT_BOOT kind and
     * without turning failure into success.
     */
    override fun disableProtectionForNextBoot(): Result<Unit> {
        val data = DfuVendorDummyPacket(data = 0u, magicNumber = 0x01u)
        val wIndex = wIndexCreator(
            type = DfuVendorCmdType.UTILS.code,
            kind = DfuVendorUtilsCmdKind.SET_DISABLE_ACL_FOR_NEXT_BOOT.code
        )

        val wData = ByteArrayOutputStream().let { byteOs ->
            DataOutputStream(byteOs).let { dos ->
                Encoder(dos).encodeSerializableValue(DfuVendorDummyPacket.serializer(), data)
            }
            byteOs.toByteArray()
        }

        val buffer = ByteBuffer.allocateDirect(wData.size)
        buffer.put(wData)
        buffer.flip()

        return deviceVendorRequestWrite(
            device = openDfuDevice,
            data = buffer,
            direction = 0,
            request = wIndex,
            value = 0,
            timeout = 100.milliseconds,
        )
    }

}
