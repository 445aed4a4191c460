/*
 * An open connection to a USB device: its string descriptors, a control transfer on endpoint 0,
 * and close.
 */
package com.veltanix.sdk.usb.core

import java.nio.ByteBuffer

interface UsbOpenedDevice {
    fun serialNumber(): String?
    fun productName(): String?
    fun vendorName(): String?

    /**
     * Runs one control transfer. The direction comes from bit 7 of requestType. A host-to-device
     * transfer sends the remaining bytes of data (none when data is null); a device-to-host
     * transfer reads at most data's remaining bytes into it from its position. Gives the number of
     * bytes transferred, or a failure when the device refuses the request or the transfer fails.
     */
    fun controlTransfer(
        requestType: Int,
        request: Int,
        value: Int,
        index: Int,
        data: ByteBuffer?,
        timeoutMs: Int,
    ): Result<Int>

    fun close()
}
