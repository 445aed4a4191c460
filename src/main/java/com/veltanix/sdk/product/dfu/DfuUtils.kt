/*
 * Pairs each DFU request name with a one-byte code.
 */
package com.veltanix.sdk.product.dfu

enum class DfuUtils(val code: Byte) {
    DETACH(0),
    DOWNLOAD(1),
    UPLOAD(2),
    GET_STATUS(3),
    CLEAR_STATUS(4),
    GET_STATE(5),
    ABORT(6),
}
