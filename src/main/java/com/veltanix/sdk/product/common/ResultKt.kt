package com.veltanix.sdk.product.common

import com.veltanix.sdk.usb.core.serializer.Decoder
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.ByteBuffer
import kotlinx.serialization.serializer

/**
 * Decodes the remaining bytes of a successful buffer into T, using the project Decoder and the
 * kotlinx serializer for T, and leaves the buffer's position at its limit. A failure passes its
 * exception through unchanged.
 */
inline fun <reified T : Any> Result<ByteBuffer>.decodeAs(): Result<T> = when {
    isSuccess -> getOrThrow().run {
        val bytes = ByteArray(remaining())
        get(bytes)
        val byteArrayInputStream = ByteArrayInputStream(bytes)
        val dataInputStream = DataInputStream(byteArrayInputStream)
        val decoder = Decoder(dataInputStream)
        Result.success(decoder.decodeSerializableValue(serializer<T>()))
    }

    else -> Result.failure(exceptionOrNull()!!)
}
