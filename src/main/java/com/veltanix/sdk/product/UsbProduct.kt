/*
 * Contract for a product backed by a USB device. It decides whether to mount or unmount a given
 * device, exposes the mounted and opened device as state flows, and runs suspend blocks against
 * itself, returning their result as a deferred.
 */
package com.veltanix.sdk.product

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

interface UsbProduct : Product {

    fun mount(usbDevice: UsbDevice)
    fun shouldMount(usbDevice: UsbDevice): Boolean
    fun shouldUnmount(usbDevice: UsbDevice): Boolean
    fun unmount(usbDevice: UsbDevice)
    fun mountedDevice(): StateFlow<UsbDevice?>
    fun openDevice(): StateFlow<UsbOpenedDevice?>
    fun infos(): UsbProductInfo
    fun isDfu(): Boolean
    fun <R> execute(block: suspend UsbProduct.() -> Result<R>): Deferred<Result<R>>
}
