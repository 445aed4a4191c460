/*
 * Marks a USB product that exposes a DfuModule.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.UsbProduct

interface DfuProduct: UsbProduct {
    fun dfuModule(): DfuModule
}
