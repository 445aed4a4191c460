/*
 * Keeps a list of products in step with the USB devices that connect and disconnect, using events
 * from a `UsbDeviceEngine`. Starting the registry registers a listener, takes a snapshot of the
 * devices already connected, and then feeds the snapshot through the same connect handler the
 * listener uses. On a disconnect, the product is unmounted and scheduled for removal rather
 * than dropped at once. If its device comes back within the removal window, the product is reused.
 * Every change to `products` happens while holding a lock on the list. Observers are notified only
 * after that lock is released.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * USB-specific product registry implementation with automatic connection/disconnection handling.
 */
abstract class UsbProductRegistry<P: UsbProduct>(
    protected val usbDeviceEngine: UsbDeviceEngine,
    removeScheduleDuration: Duration = 10.toDuration(DurationUnit.SECONDS)
) : BaseProductRegistry<P>(removeScheduleDuration) {

    /**
     * Both callbacks forward to the private handlers, so engine events and the startup snapshot
     * share one path.
     */
    private val usbConnectionListener = object: UsbDeviceEngine.ConnectionListener {
        override fun onDeviceConnected(device: UsbDevice) {
            handleUsbDeviceConnected(device)
        }

        override fun onDeviceDisconnected(device: UsbDevice) {
            handleUsbDeviceDisconnected(device)
        }
    }

    override fun start() {
        // getAndSet makes a second start call return at once, while the registry is still started.
        if(isStarted.getAndSet(true)) return

        // The listener comes first, so a device that connects before the snapshot is still seen.
        // A device present in the snapshot and also reported by the listener reaches the connect
        // handler twice. The second call returns early once a product is already mounted to it.
        usbDeviceEngine.addConnectionListener(
            usbConnectionListener
        )

        // Then snapshot current devices
        val currentDevices = usbDeviceEngine.getConnectedDevices()

        // Dispatch devices that were already connected
        currentDevices.forEach { device ->
            handleUsbDeviceConnected(device)
        }
    }

    override fun stop() {
        // Returns unless the registry is currently started, so stop has effect once per start.
        if(!isStarted.getAndSet(false)) return

        usbDeviceEngine.removeConnectionListener(
            usbConnectionListener
        )

        // Pending removals are cancelled first so none fire against products cleared below.
        cancelAllScheduledRemoval()
        // Products are copied, cleared and unmounted under the lock; observers are told only after
        // it is released.
        val installedProducts = synchronized(products) {
            val installedProducts = products.toList()
            products.clear()

            installedProducts.forEach { product ->
                product.mountedDevice().value?.let { usbDevice ->
                    product.unmount(usbDevice)
                }
            }

            installedProducts
        }

        notifyProductsRemoved(installedProducts)
    }

    /**
     * Creates a new product instance for the given USB device.
     */
    abstract fun createNewProduct(usbDevice: UsbDevice): P?

    /**
     * Updates and mounts a product with a newly connected device.
     */
    open fun updateAndMountProduct(product: P, usbDevice: UsbDevice) {
        // Mount the product to the USB device
        product.mount(usbDevice)
    }

    /**
     * Handles USB device connection events.
     */
    private fun handleUsbDeviceConnected(device: UsbDevice) {
        // A return inside this block exits the whole method, so reused or already present products
        // produce no added notification.
        val addedProduct = synchronized(products) {
            // Find a product that should mount this device
            val matchingProduct = products.firstOrNull { it.shouldMount(device) }

            // Try to reuse a product scheduled for removal first
            if (matchingProduct != null) {
                // Cancelling the pending removal keeps a product whose device came back within the
                // removal window (10 seconds by default).
                cancelScheduledRemoval(matchingProduct)
                val associatedDevice = matchingProduct.mountedDevice().value
                // Identity comparison: a different but equal device object is still unmounted and
                // remounted.
                if(associatedDevice === device) {
                    // Nothing to do if the connected device is the one we're already mounted to
                    return
                } else if(associatedDevice != null) {
                    // Unmount from the old as it isn't the same device
                    matchingProduct.unmount(associatedDevice)
                }

                // Goes through the overridable hook, whereas new products below call mount
                // directly.
                updateAndMountProduct(matchingProduct, device)

                return
            }

            // Check for existing products
            val existingProduct = products.find { it.mountedDevice().value == device }
            // Equality check, so a device already served by a product that shouldMount does not
            // match gets no second product.
            if (existingProduct != null) {
                return
            }

            // Create new product
            val newProduct = createNewProduct(device) ?: return
            // Mounted before being added, so the list never holds an unmounted new product.
            newProduct.mount(device)
            products.add(newProduct)
            newProduct
        }

        // Only newly created products trigger an added notification.
        addedProduct?.let { notifyProductAdded(it) }
    }

    /**
     * Handles USB device disconnection events.
     */
    private fun handleUsbDeviceDisconnected(device: UsbDevice) {
        synchronized(products) {
            // Find the product using this device
            val product = products.find { it.shouldUnmount(device) } ?: return
            // Only the first product whose shouldUnmount matches is handled. It stays in the list
            // until the scheduled removal runs, so a reconnect can reuse it.
            scheduleRemoval(product)
            // Unmount the product from this device
            product.unmount(device)
        }
    }
}
