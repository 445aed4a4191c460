/*
 * Stand-in for the USB host, for machines with no USB device: an in-memory UsbDeviceEngine. A
 * simulated board (StubDfuBoard) connects and disconnects its devices here, the listeners are told
 * of each change, and open hands out the board's connection. It is test and example code only,
 * never part of the SDK jar.
 */
package com.veltanix.sdk.stubs

import com.veltanix.sdk.usb.core.UsbDevice
import com.veltanix.sdk.usb.core.UsbDeviceDescriptor
import com.veltanix.sdk.usb.core.UsbDeviceEngine
import com.veltanix.sdk.usb.core.UsbOpenedDevice
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/** A device as the stand-in host enumerates it; each enumeration is a new instance. */
class StubUsbDevice(
    private val descriptor: UsbDeviceDescriptor,
    internal val opener: (StubUsbDevice) -> UsbOpenedDevice,
) : UsbDevice {
    override fun descriptor(): UsbDeviceDescriptor = descriptor
}

class StubUsbEngine : UsbDeviceEngine {
    private val devices = CopyOnWriteArrayList<StubUsbDevice>()
    private val listeners = CopyOnWriteArrayList<UsbDeviceEngine.ConnectionListener>()

    override fun getConnectedDevices(): List<UsbDevice> = devices.toList()

    override fun addConnectionListener(listener: UsbDeviceEngine.ConnectionListener) {
        listeners.addIfAbsent(listener)
    }

    override fun removeConnectionListener(listener: UsbDeviceEngine.ConnectionListener) {
        listeners.remove(listener)
    }

    override fun open(usbDevice: UsbDevice): UsbOpenedDevice {
        if (usbDevice !in devices) throw IOException("Device is not connected")
        return (usbDevice as StubUsbDevice).let { it.opener(it) }
    }

    fun connect(device: StubUsbDevice) {
        if (devices.addIfAbsent(device)) listeners.forEach { it.onDeviceConnected(device) }
    }

    fun disconnect(device: StubUsbDevice) {
        if (devices.remove(device)) listeners.forEach { it.onDeviceDisconnected(device) }
    }
}
