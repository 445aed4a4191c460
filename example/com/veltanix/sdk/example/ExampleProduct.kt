/*
 * The example's product, a board that can update its firmware over USB DFU, and the registry that
 * makes one for each such board plugged in.
 */
package com.veltanix.sdk.example

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.UsbProductRegistry
import com.veltanix.sdk.product.dfu.DfuModule
import com.veltanix.sdk.product.dfu.DfuProduct
import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ExampleProduct(engine: UsbDeviceEngine) : UsbProductImpl(engine), DfuProduct {

    companion object {
        const val VENDOR_ID: Short = 0x1209
    }

    private val dfuModule = DfuModule().also { register(it) }

    override fun dfuModule(): DfuModule = dfuModule

    /**
     * Takes a device of its vendor, in run-time or DFU mode, while it has none mounted.
     */
    override fun shouldMount(usbDevice: UsbDevice): Boolean =
        mountedDevice().value == null && usbDevice.descriptor().idVendor() == VENDOR_ID
}

class ExampleRegistry(
    usbDeviceEngine: UsbDeviceEngine,
    removeScheduleDuration: Duration = 10.seconds,
) : UsbProductRegistry<ExampleProduct>(usbDeviceEngine, removeScheduleDuration) {

    override fun createNewProduct(usbDevice: UsbDevice): ExampleProduct? =
        if (usbDevice.descriptor().idVendor() == ExampleProduct.VENDOR_ID) ExampleProduct(usbDeviceEngine) else null
}
