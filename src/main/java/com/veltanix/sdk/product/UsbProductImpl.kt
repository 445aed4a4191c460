/*
 * Tracks one USB device through mount and unmount: it opens the device through the engine, caches
 * its descriptor and string fields, and publishes both the raw and the opened device as state
 * flows. Registered modules get the opened-device flow once, then mount and unmount callbacks in
 * step with the product. Blocks passed to execute run on an IO-dispatched scope, one at a time
 * and in call order under a mutex, while a counter drives the canRelease flow.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.product.operations.BaseOperation
import com.veltanix.sdk.product.operations.ContextKey
import com.veltanix.sdk.product.operations.Operation
import com.veltanix.sdk.product.operations.OperationsContext
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Abstract base class for USB products.
 *
 * Handles device mounting/unmounting, module linking and operation execution.
 *
 * Only ONE operation at a time can run per product instance,
 * enforced by [executionMutex].
 */
abstract class UsbProductImpl(val engine: UsbDeviceEngine) : UsbProduct {

    companion object {

        /**
         * Reads the mounted flow once at the start, so which branch runs is fixed by whether a
         * device was mounted at that moment. When time runs out, withTimeout throws rather than
         * returning Result.failure.
         */
        fun <E : UsbProduct> waitForRemountOperation(timeout: Duration = 10.seconds): Operation<E, Unit> =
            BaseOperation(key = ContextKey("WaitForRemount")) { product: UsbProduct, _: OperationsContext ->
                val mountedDevice = product.mountedDevice()
                withTimeout(timeout) {
                    // Not mounted yet: wait for a mount. Otherwise wait for an unmount followed by a mount.
                    if (mountedDevice.value == null)
                        mountedDevice.filter { it != null }.first()
                    else {
                        // Both waits are needed here, because waiting only for a non-null value
                        // would return at once on the device that is already mounted.
                        mountedDevice.filter { it == null }.first()
                        mountedDevice.filter { it != null }.first()
                    }
                }
                Result.success(Unit)
            }
    }

    /**
     * Modules are kept in registration order, and mount and unmount notify them in that order.
     */
    internal val modules: MutableList<UsbProductModuleInterface> = mutableListOf()

    /**
     * Mount writes these locked fields and unmount never clears them, so infos still describes the
     * last mounted device after it is gone.
     */
    internal var lockedVendorId: Short? = null
    internal var lockedProductId: Short? = null
    internal var lockedVersion: Short? = null
    internal var lockedName: String? = null
    internal var lockedManufacturer: String? = null
    var lockedSerialNumber: String? = null

    private var _isDfu: Boolean = false

    internal val _mountedDevice = MutableStateFlow<UsbDevice?>(null)
    internal val _openedDevice = MutableStateFlow<UsbOpenedDevice?>(null)

    /**
     * Parent job of every coroutine that execute starts on commandScope. A supervisor, so a block
     * that fails does not cancel the executions after it.
     */
    private val deviceJob: CompletableJob = SupervisorJob()
    // One thread at a time, so blocks reach the execution mutex in the order execute was called.
    private val commandScope: CoroutineScope = CoroutineScope(deviceJob + Dispatchers.IO.limitedParallelism(1))

    // Only one command at a time runs on the opened device
    private val executionMutex = Mutex()
    // Number of executions not yet finished; the product can be released when it drops to zero
    private val pendingExecutions = java.util.concurrent.atomic.AtomicInteger(0)

    private val _canRelease = MutableStateFlow(true)
    override val canReleaseFlow = _canRelease.asStateFlow()

    public fun <I : UsbProductModuleInterface> register(module: I) {
        modules.add(module)
        // The module receives the flow rather than its current value, so it sees later opens and
        // closes.
        module.link(this.openDevice())
        if (_mountedDevice.value != null) {
            module.onMount(_mountedDevice.value!!)
        }
    }

    override fun mountedDevice(): StateFlow<UsbDevice?> = _mountedDevice.asStateFlow()

    override fun openDevice(): StateFlow<UsbOpenedDevice?> = _openedDevice.asStateFlow()

    /**
     * The device is opened first, then its fields are cached, then it is published (the opened
     * device before the mounted one, so a mount seen by a waiter is already open), and modules
     * are notified last. If engine.open or a read of the device's fields throws, nothing is
     * published, the opened device is closed and the product stays unmounted.
     */
    override fun mount(usbDevice: UsbDevice) {
        if (this._mountedDevice.value != null) {
            throw IllegalStateException("Cannot mount a new device while already mounted")
        }

        _isDfu = com.veltanix.sdk.usb.core.isDfu(usbDevice)
        val device = engine.open(usbDevice)
        try {
            this.lockedSerialNumber = device.serialNumber()
            this.lockedName = device.productName()
            this.lockedManufacturer = device.vendorName()
            this.lockedProductId = usbDevice.descriptor().idProduct()
            this.lockedVendorId = usbDevice.descriptor().idVendor()
            this.lockedVersion = usbDevice.descriptor().bcdDevice()
        } catch (e: Throwable) {
            device.close()
            throw e
        }
        this._openedDevice.update { device }
        this._mountedDevice.update { usbDevice }
        for (module in this.modules) {
            module.onMount(usbDevice)
        }
    }

    override fun shouldUnmount(usbDevice: UsbDevice): Boolean {
        return _mountedDevice.value == usbDevice
    }

    /**
     * The argument is not compared with the mounted device, so callers are expected to check
     * shouldUnmount first. Modules are notified before the flows are cleared and the device is
     * closed.
     */
    override fun unmount(usbDevice: UsbDevice) {
        for (module in this.modules) {
            module.onUnmount()
        }
        this._mountedDevice.value = null
        closeOpenedDevice()
    }

    @Suppress(
        "SpellCheckingInspection"
    )
    override fun isDfu(): Boolean = _isDfu

    /**
     * Closes device connection
     */
    protected fun closeOpenedDevice() {
        _openedDevice.value?.close()
        _openedDevice.value = null
    }

    /**
     * The serial number must be non-empty, while the name and manufacturer may be null.
     */
    override fun infos(): UsbProductInfo {
        if (
            lockedVendorId == null ||
            lockedProductId == null ||
            lockedVersion == null ||
            lockedSerialNumber.isNullOrEmpty()
        ) {
            throw IllegalStateException("Device has never been mounted")
        }

        return UsbProductInfo(
            vendorId = lockedVendorId!!,
            productId = lockedProductId!!,
            version = lockedVersion!!,
            serialNumber = lockedSerialNumber!!,
            name = lockedName,
            manufacturer = lockedManufacturer
        )
    }

    /**
     * This closes and reopens the same device. A failure in unmount is not caught, and a failed
     * mount leaves the product unmounted with the error returned.
     */
    fun reopenConnection(): Result<Unit> {
        val device = _mountedDevice.value ?: return Result.failure(IllegalStateException("No device mounted"))

        unmount(device)

        return try {
            mount(device)
            Result.success(Unit)
        }catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * Runs [block] on the command scope, one execution at a time under the execution mutex, in
     * the order execute was called.
     */
    override fun <R> execute(block: suspend (product: UsbProduct) -> Result<R>): Deferred<Result<R>> {
        // The counter is raised before the coroutine starts, so canRelease drops synchronously.
        // For two calls, 0→1 sets false and 1→2 changes nothing; on completion 2→1 changes nothing
        // and 1→0 sets true. Both updates hold the counter's lock, so the flag follows the count.
        synchronized(pendingExecutions) {
            if (pendingExecutions.getAndIncrement() == 0) {
                _canRelease.value = false
            }
        }

        return commandScope.async {
            try {
                // The lock is held for the whole block, so a long wait such as the remount
                // operation holds back every later execution.
                executionMutex.withLock {
                    block(this@UsbProductImpl)
                }
            } finally {
                synchronized(pendingExecutions) {
                    if (pendingExecutions.decrementAndGet() == 0) {
                        _canRelease.value = true
                    }
                }
            }
        }
    }

}
