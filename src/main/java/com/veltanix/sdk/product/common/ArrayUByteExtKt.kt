package com.veltanix.sdk.product.common

import java.nio.ByteBuffer

// The last element is treated as the null terminator and is not decoded.
fun Array<UByte>.decodeToString(): String {
    if (isEmpty()) return ""
    val lastIndex = size - 1
    val bytes = ByteArray(lastIndex) { index ->
        this[index].toByte()
    }
    return String(bytes, Charsets.UTF_8)
}

// Encoded as UTF-8, the charset decodeToString reads.
fun String.toNullTerminatedUByteArray(): Array<UByte> {
    val bytes = toByteArray(Charsets.UTF_8)
    return Array(bytes.size + 1) { index ->
        if (index < bytes.size) {
            bytes[index].toUByte()
        } else {
            0u // Null terminator
        }
    }
}

fun Array<UByte>.toByteBuffer(): ByteBuffer {
    val byteArray = ByteArray(size) { index ->
        this[index].toByte()
    }
    return ByteBuffer.wrap(byteArray)
}
