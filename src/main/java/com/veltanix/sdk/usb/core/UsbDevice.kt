/*
 * A USB device as the host enumerated it: its device descriptor, with the interfaces of its
 * active configuration. isDfu tells whether the device shows the DFU-mode interface.
 */
package com.veltanix.sdk.usb.core

interface UsbDevice {
    fun descriptor(): UsbDeviceDescriptor
}

data class UsbDeviceDescriptor(
    val vendorId: Short,
    val productId: Short,
    val deviceRelease: Short,
    val interfaces: List<UsbInterfaceDescriptor>,
) {
    fun idVendor(): Short = vendorId
    fun idProduct(): Short = productId
    fun bcdDevice(): Short = deviceRelease
}

data class UsbInterfaceDescriptor(
    val interfaceClass: Int,
    val interfaceSubclass: Int,
    val interfaceProtocol: Int,
)

/** Application specific class, Device Firmware Upgrade subclass (USB DFU 1.1). */
const val DFU_INTERFACE_CLASS = 0xFE
const val DFU_INTERFACE_SUBCLASS = 0x01
/** Protocol of the interface a device shows in run-time mode. */
const val DFU_RUNTIME_PROTOCOL = 0x01
/** Protocol of the interface a device shows once it is in DFU mode. */
const val DFU_MODE_PROTOCOL = 0x02

/**
 * True when the device shows the DFU-mode interface; a device in run-time mode, or with no DFU
 * interface, is not in DFU mode.
 */
fun isDfu(usbDevice: UsbDevice): Boolean = usbDevice.descriptor().interfaces.any {
    it.interfaceClass == DFU_INTERFACE_CLASS &&
        it.interfaceSubclass == DFU_INTERFACE_SUBCLASS &&
        it.interfaceProtocol == DFU_MODE_PROTOCOL
}
