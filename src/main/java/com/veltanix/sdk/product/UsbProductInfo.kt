/*
 * Identifying descriptor fields of a USB product; name and manufacturer may be null.
 */
package com.veltanix.sdk.product

data class UsbProductInfo(
    val vendorId: Short,
    val productId: Short,
    val version: Short,
    val serialNumber: String,
    val name: String?,
    val manufacturer: String?
)
