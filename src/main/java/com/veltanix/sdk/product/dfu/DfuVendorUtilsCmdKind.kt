/*
 * Utility subcommand codes run from 0x00 to 0x03; binary subcommand codes start at 0x01.
 */
package com.veltanix.sdk.product.dfu

enum class DfuVendorUtilsCmdKind(val code: Byte) {
    SET_REBOOT_APP(0x00),
    SET_ERASE_EXT_FLASH(0x01),
    SET_ERASE_NVMC(0x02),
    SET_DISABLE_ACL_FOR_NEXT_BOOT(0x03),
}
