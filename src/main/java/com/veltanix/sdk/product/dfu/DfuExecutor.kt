/*
 * Declares the set of device firmware update commands a firmware update flow can issue: erasing
 * internal or external flash, declaring the binary size, downloading firmware chunks, manifesting,
 * and status, abort and exit requests. Only chunk download suspends; every other command returns
 * immediately with its outcome.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.common.Chunk
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Every command yields a Result, so failures arrive as values; getStatus carries the device's
 * status packet back to the caller and the others carry Unit. The defaults for pollTimeout (3
 * seconds) and blockNumber (0) live here; Kotlin forbids implementations from redeclaring them.
 */
interface DfuExecutor {
    /**
     * DFU command to erase flash memory
     */
    fun eraseFlash(address: UInt, size: UInt): Result<Unit>

    /**
     * DFU command to erase external flash memory
     *
     */
    fun eraseExternalFlash(address: UInt, size: UInt): Result<Unit>

    /**
     * DFU command to set bin size
     */
    fun setBinInfo(size: Int): Result<Unit>

    /**
     * DFU command to download a chunk of the firmware binary
     */
    suspend fun downloadChunk(
        chunk: Chunk,
        pollTimeout: Duration = 3.seconds
    ): Result<Unit>

    /**
     * DFU command to disable protection for the next boot
     */
    fun disableProtectionForNextBoot(): Result<Unit>

    /**
     * `Status` Request
     */
    fun getStatus(): Result<DfuStatusPacket>

    /**
     * `Clear Status` Request
     *
     * Clears the status of any fault state
     */
    fun clearStatus(): Result<Unit>

    /**
     * `Abort` Request
     */
    fun abort(): Result<Unit>

    /**
     * `Manifest` Request
     */
    fun manifestNewFirmware(blockNumber: Int = 0): Result<Unit>

    /**
     * `Exit` Request
     *
     * Exits the DFU state machine
     */
    fun exit(): Result<Unit>
}
