/*
 * Serializable erase payload that gives a start address and a size, both unsigned 32-bit.
 */
package com.veltanix.sdk.product.dfu

import kotlinx.serialization.Serializable

@Serializable
data class DfuVendorErasePacket(
    val address: UInt,
    val size: UInt,
)
