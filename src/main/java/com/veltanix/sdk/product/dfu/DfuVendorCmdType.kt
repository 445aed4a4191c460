/*
 * Top-level vendor command categories, each tied to a one-byte code: BINARY 0x01, UTILS 0x02.
 */
package com.veltanix.sdk.product.dfu

enum class DfuVendorCmdType(val code: Byte) {
    BINARY(0x01),
    UTILS(0x02),
}
