/*
 * Shared helpers for DFU polling: a floor for the wait between status reads, conversion of a
 * status packet's three timeout bytes into milliseconds, and a readable name for its status code.
 */
@file:JvmName("DfuExecutorKt")

package com.veltanix.sdk.product.dfu

/**
 * The shortest wait between polls, used even when the device asks for less.
 */
internal const val MIN_POLL_INTERVAL_MS = 10L

/**
 * Converts the device-provided 3-byte poll timeout to milliseconds.
 * The bytes timeout0 (low), timeout1 and timeout2 (high) together form a 24-bit value.
 */
internal fun pollTimeoutMs(packet: DfuStatusPacket): Long =
    ((packet.timeout2.toLong() and 0xFF) shl 16) or
    ((packet.timeout1.toLong() and 0xFF) shl 8) or
    (packet.timeout0.toLong() and 0xFF)

// Returns a human-readable name for the DFU status code, or the hex value if unknown.
fun DfuStatusPacket.statusName(): String = DfuStatusCode.entries
    .firstOrNull { it.code == status.toInt() }
    ?.name ?: "0x${status.toString(16)}"
