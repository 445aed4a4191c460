/*
 * Gives USB products DFU firmware-update tools: a story builder for a full update, plus single
 * gated operations for exit, status read, status clear, binary size setup and flash erase. Every
 * operation reaches the executor through the product it runs on, by
 * product.dfuModule().dfuExecutor(), and runs only when product.isDfu() passes. The executor talks
 * to the device held in openedDeviceFlow, so that flow must be set before any operation runs.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.UsbProductModuleInterface
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.OperationRef
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.asReference
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.flow.StateFlow

/**
 * This class contains common Dfu tools.
 * - Story builders
 * - Individual Dfu operations (use with extreme caution)
 */
class DfuModule: UsbProductModuleInterface {
    override lateinit var openedDeviceFlow: StateFlow<UsbOpenedDevice?>
    /**
     * Cached executor, which both mount hooks reset to null so it does not outlive a device
     * session; dfuExecutor falls back to building one whenever it is null.
     */
    private var deviceExecutor: DfuExecutorImpl? = null

    override fun onMount(usbDevice: UsbDevice) {
        this.deviceExecutor = null
    }

    override fun onUnmount() {
        this.deviceExecutor = null
    }

    /**
     * Returns the cached executor when present; otherwise wraps the current value of
     * openedDeviceFlow in a DfuExecutorImpl, failing with IllegalStateException when no device is
     * open. Reading openedDeviceFlow before it is assigned throws, since it is lateinit.
     */
    fun dfuExecutor(): DfuExecutor {
        val executor = deviceExecutor
        if (executor == null) {
            if (openedDeviceFlow.value == null) {
                error("Device is not opened")
            }
            return DfuExecutorImpl(openedDeviceFlow.value!!)
        }

        return executor
    }

    /**
     * Applies block to a fresh DfuStoryBuilder, then builds the story from the name, file and
     * transfer settings; by default the remount wait is 10 seconds and chunkSize is 64.
     */
    fun <T: DfuProduct> dfuStory(
        name: String,
        file: BinaryFile,
        timeoutRemount: Duration = 10.toDuration(DurationUnit.SECONDS),
        chunkSize: Int = 64,
        block: DfuStoryBuilder<T>.() -> Unit
    ): Story<T, Unit> {
        return DfuStoryBuilder<T>().apply(block).build(
            name = name,
            file = file,
            timeoutRemount = timeoutRemount,
            chunkSize = chunkSize
        )
    }

    /** Exits DFU mode; gated on the device being in DFU mode */
    fun <T: DfuProduct> exitDfuOperation(): OperationRef<T, Unit> =
        BaseOperation<T, Unit>(ContextKey("exit-dfu")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .exit()
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }

    /**
     * Like the other single operations, resolves the module from the product passed in rather than
     * from this instance, and is skipped unless the product reports DFU mode; the packet comes
     * straight from the executor.
     */
    fun <T: DfuProduct> getStatusOperation(): OperationRef<T, DfuStatusPacket> =
        BaseOperation<T, DfuStatusPacket>(ContextKey("get-status")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .getStatus()
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }

    fun <T: DfuProduct> clearStatusOperation(): OperationRef<T, Unit> =
        BaseOperation<T, Unit>(ContextKey("clear-status")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .clearStatus()
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }

    fun <T: DfuProduct> setBinInfoOperation(size: UInt): OperationRef<T, Unit> =
        BaseOperation<T, Unit>(ContextKey("set-bin-info")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .setBinInfo(size.toInt())
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }

    fun <T: DfuProduct> eraseFlashOperation(address: UInt, size: UInt): OperationRef<T, Unit> =
        BaseOperation<T, Unit>(ContextKey("erase-flash")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .eraseFlash(address, size)
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }

    fun <T: DfuProduct> eraseExtFlashOperation(address: UInt, size: UInt): OperationRef<T, Unit> =
        BaseOperation<T, Unit>(ContextKey("erase-ext-flash")) { product, _ ->
            product.dfuModule()
                .dfuExecutor()
                .eraseExternalFlash(address, size)
        }.asReference().withGate { product, _ ->
            product.isDfu()
        }
}
