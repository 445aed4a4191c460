/*
 * Device states found in DFU status replies, each tied to its single-byte code, running from 0x00
 * to 0x0A.
 */
package com.veltanix.sdk.product.dfu

enum class DfuStateCode(val code: Byte) {
    APP_IDLE(0x00),
    APP_DETACH(0x01),
    DFU_IDLE(0x02),
    DFU_DNLOAD_SYNC(0x03),
    DFU_DNBUSY(0x04),
    DFU_DNLOAD_IDLE(0x05),
    DFU_MANIFEST_SYNC(0x06),
    DFU_MANIFEST(0x07),
    DFU_MANIFEST_WAIT_RESET(0x08),
    DFU_UPLOAD_IDLE(0x09),
    DFU_ERROR(0x0A),
}
