/*
 * Binary subcommands, each tied to a one-byte code; SET_BIN_INFO uses 0x01.
 */
package com.veltanix.sdk.product.dfu

enum class DfuVendorBinaryCmdKind(val code: Byte) {
    SET_BIN_INFO(0x01),
}
