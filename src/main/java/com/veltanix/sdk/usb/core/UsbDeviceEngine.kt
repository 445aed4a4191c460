/*
 * The USB host as the SDK sees it: the devices connected now, events for each connect and
 * disconnect, and opening a device. The SDK's caller hands an engine in.
 */
package com.veltanix.sdk.usb.core

interface UsbDeviceEngine {
    fun getConnectedDevices(): List<UsbDevice>
    fun addConnectionListener(listener: ConnectionListener)
    fun removeConnectionListener(listener: ConnectionListener)

    /**
     * Opens the device; throws when it cannot be opened.
     */
    fun open(usbDevice: UsbDevice): UsbOpenedDevice

    interface ConnectionListener {
        fun onDeviceConnected(device: UsbDevice)
        fun onDeviceDisconnected(device: UsbDevice)
    }
}
