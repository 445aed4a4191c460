/*
 * Status results a DFU device can report, keyed by integer code: 0 means OK, and 1 through 14 are
 * errors.
 */
package com.veltanix.sdk.product.dfu

enum class DfuStatusCode(val code: Int) {
    OK(0),
    ERR_TARGET(1),
    ERR_FILE(2),
    ERR_WRITE(3),
    ERR_ERASE(4),
    ERR_CHECK_ERASED(5),
    ERR_PROG(6),
    ERR_VERIFY(7),
    ERR_ADDRESS(8),
    ERR_NOT_DONE(9),
    ERR_FIRMWARE(10),
    ERR_VENDOR(11),
    ERR_USBR(12),
    ERR_POR(13),
    ERR_UNKNOWN(14),
}
