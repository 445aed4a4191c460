package com.veltanix.sdk.usb.core.serializer

import java.nio.ByteBuffer

/** Wraps the array, so the buffer and the array share their bytes. */
fun ByteArray.toByteBuffer(): ByteBuffer = ByteBuffer.wrap(this)
