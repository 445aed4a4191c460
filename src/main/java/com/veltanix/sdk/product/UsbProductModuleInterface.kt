/*
 * Defines the contract for product modules that work with an open USB device, given to them as a
 * `StateFlow` that may hold no device. A module is first attached to a flow through `link`. After
 * that, the `withOpenedDevice` helpers read the flow's current value each time they are called and
 * run the caller's block only when a device is present. When the flow holds no device, they return
 * a failed `Result` carrying `NoOpenDeviceException` instead. `withOpenedDeviceOperation` wraps
 * this same check in an `Operation`, so the check happens when the operation runs, not when it is
 * built.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * Interface for USB product modules providing lifecycle management for USB devices
 * and safe access to open devices through StateFlow integration.
 */
interface UsbProductModuleInterface {
    
    /** The current open device StateFlow linked to this module */
    var openedDeviceFlow: StateFlow<UsbOpenedDevice?>
    
    /** Called when the matching device is physically connected and available */
    fun onMount(usbDevice: UsbDevice) {}
    
    /** Called when the device is physically disconnected or no longer available */
    fun onUnmount() {}
    
    /**
     * Link this module to a StateFlow of open devices.
     * This allows the module to safely access the device when needed.
     */
    fun link(deviceFlow: StateFlow<UsbOpenedDevice?>) {
        // Replaces any flow linked before, so later helper calls read from the new flow.
        openedDeviceFlow = deviceFlow
    }
    
    /**
     * Safely execute a block with the current open device.
     * Returns failure if no device is currently open.
     */
    fun <T> withOpenedDevice(block: (device: UsbOpenedDevice) -> Result<T>): Result<T> {
        // Reads the flow's value once for this call; any failure the block returns is passed back
        // unchanged.
        return openedDeviceFlow.value?.let { device ->
            block(device)
        } ?: Result.failure(NoOpenDeviceException())
    }

    /** Blocking suspend function to safely acquire the current open device. */
    fun <T> withOpenedDeviceBlocking(block: suspend (device: UsbOpenedDevice) -> Result<T>): Result<T> {
        // Blocks the calling thread until the suspending block finishes, so it must not be called
        // from a thread that has to stay responsive.
        return runBlocking {
            // The labelled return leaves the runBlocking lambda with a failure and never starts
            // the block.
            val device = openedDeviceFlow.value
                ?: return@runBlocking Result.failure(NoOpenDeviceException())

            // The device is captured before this point, so the block keeps using it even if the
            // flow changes while it suspends.
            block(device)
        }
    }

    /**
     * Creates an operation that executes a block with the current open device.
     * The operation fails if no device is currently open.
     */
    fun <E : UsbProduct, O: Any?> withOpenedDeviceOperation(name: String, executeBlock: (device: UsbOpenedDevice, product: E, context: OperationsContext) -> Result<O>):
            Operation<E, O> {
        // Uses the given name as the operation's ContextKey; the device is looked up only when the
        // operation executes.
        return BaseOperation(ContextKey(name),
            { product, context ->
                withOpenedDevice { device ->
                    executeBlock(device, product, context)
                }
            }
        )
    }
    
    /**
     * Exception thrown when trying to access an operation without an open device.
     */
    class NoOpenDeviceException : Exception("No open device")
}
