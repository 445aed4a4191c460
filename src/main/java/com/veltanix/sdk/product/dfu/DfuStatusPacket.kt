/*
 * Models a serializable status reply made of byte fields plus one state code.
 */
package com.veltanix.sdk.product.dfu

import kotlinx.serialization.Serializable

/**
 * The three timeout bytes are stored as separate fields and never combined here.
 */
@Serializable
data class DfuStatusPacket(
    val status: UByte,
    val timeout0: UByte,
    val timeout1: UByte,
    val timeout2: UByte,
    val state: DfuStateCode,
    val string: UByte
)
