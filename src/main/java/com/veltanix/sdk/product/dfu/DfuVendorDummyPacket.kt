/*
 * Serializable payload with one unsigned field that defaults to zero when not given.
 */
package com.veltanix.sdk.product.dfu

import kotlinx.serialization.Serializable

@Serializable
data class DfuVendorDummyPacket(val dummy: UInt = 0u)
