/*
 * Serializable payload that holds a binary's size as one unsigned 32-bit value.
 */
package com.veltanix.sdk.product.dfu

import kotlinx.serialization.Serializable

@Serializable
data class DfuVendorBinInfoPacket(
    val size: UInt,
)
