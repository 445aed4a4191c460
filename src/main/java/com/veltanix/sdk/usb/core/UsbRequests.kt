/*
 * Control requests built on UsbOpenedDevice.controlTransfer: class requests to an interface, in
 * and out, and vendor requests to the device, whose command word travels in wIndex. A failed
 * transfer comes back as Result.failure.
 */
@file:JvmName("UsbRequestsKt")

package com.veltanix.sdk.usb.core

import java.nio.ByteBuffer
import kotlin.time.Duration

private const val DIRECTION_IN = 0x80
private const val TYPE_CLASS = 0x20
private const val TYPE_VENDOR = 0x40
private const val RECIPIENT_DEVICE = 0x00
private const val RECIPIENT_INTERFACE = 0x01

/** bRequest of every vendor request: the command itself is the word sent as wIndex. */
private const val VENDOR_REQUEST = 0x00

/**
 * Class request to an interface, host to device (bmRequestType 0x21); data's remaining bytes are
 * the data stage, and null sends none.
 */
fun interfaceClassRequestWrite(
    device: UsbOpenedDevice,
    request: Byte,
    wIndex: Short = 0,
    data: ByteBuffer?,
    timeout: Int,
): Result<Unit> = device.controlTransfer(
    requestType = TYPE_CLASS or RECIPIENT_INTERFACE,
    request = request.toInt() and 0xFF,
    value = 0,
    index = wIndex.toInt() and 0xFFFF,
    data = data?.duplicate(),
    timeoutMs = timeout,
).map { }

/**
 * Class request to an interface, device to host (bmRequestType 0xA1); the buffer returned holds
 * exactly the bytes read, from position 0.
 */
fun interfaceClassRequestRead(
    device: UsbOpenedDevice,
    request: Byte,
    wValue: Short,
    wIndex: Short,
    wLength: Int,
    timeout: Int,
): Result<ByteBuffer> {
    val buffer = ByteBuffer.allocate(wLength)
    return device.controlTransfer(
        requestType = DIRECTION_IN or TYPE_CLASS or RECIPIENT_INTERFACE,
        request = request.toInt() and 0xFF,
        value = wValue.toInt() and 0xFFFF,
        index = wIndex.toInt() and 0xFFFF,
        data = buffer.duplicate(),
        timeoutMs = timeout,
    ).map { count -> buffer.limit(count) }
}

/**
 * Vendor request to the device; direction 0 is host to device and 1 device to host. request is the
 * command word and goes out as wIndex, value as wValue.
 */
fun deviceVendorRequestWrite(
    device: UsbOpenedDevice,
    data: ByteBuffer,
    direction: Int,
    request: Short,
    value: Int,
    timeout: Duration,
): Result<Unit> = device.controlTransfer(
    requestType = (direction shl 7) or TYPE_VENDOR or RECIPIENT_DEVICE,
    request = VENDOR_REQUEST,
    value = value and 0xFFFF,
    index = request.toInt() and 0xFFFF,
    data = data.duplicate(),
    timeoutMs = timeout.inWholeMilliseconds.toInt(),
).map { }

/** The vendor command word: type in the high byte, kind in the low byte. */
fun wIndexCreator(type: Byte, kind: Byte): Short =
    (((type.toInt() and 0xFF) shl 8) or (kind.toInt() and 0xFF)).toShort()
