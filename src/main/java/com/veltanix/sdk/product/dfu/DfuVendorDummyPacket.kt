/*
 * Serializable payload with two unsigned fields: data, which defaults to zero when not given, and
 * a magic number.
 */
package com.veltanix.sdk.product.dfu

import kotlinx.serialization.Serializable

@Serializable
data class DfuVendorDummyPacket(val data: UInt = 0u, val magicNumber: UInt)
