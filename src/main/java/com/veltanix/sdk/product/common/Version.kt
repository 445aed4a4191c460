/*
 * Models a version number that can be packed into or unpacked from a 16-bit value, parsed from
 * text, ordered and printed.
 */
package com.veltanix.sdk.product.common

import kotlinx.serialization.Serializable

@Serializable
data class Version(
    val beta: Boolean,
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<Version> {
    /**
     * Packs beta into bit 15, major into bits 11 to 14, minor into bits 7 to 10 and patch into
     * bits 0 to 6, masking off any higher bits; a non-beta 1.2.3 gives 2048 + 256 + 3 = 2307.
     */
    fun toUShort(): UShort =
        (((if (beta) 1 else 0) shl 15) + ((major and 0xF) shl 11) + ((minor and 0xF) shl 7) + (patch and 0x7F)).toShort()
            .toUShort()

    companion object {
        fun fromShort(usbVersionNumber: UShort): Version {
            val i = usbVersionNumber.toInt()
            return Version(
                (i and 0x8000) shr 15 == 1,
                (i and 0x7800) shr 11,
                (i and 0x780) shr 7,
                i and 0x7F
            )
        }

        fun fromShort(usbVersionNumber: Short) = fromShort(usbVersionNumber.toUShort())

        fun fromString(version: String): Version {
            // Text before the first dash holds the dotted numbers, and a later part containing
            // beta sets the flag; "1.2-beta" gives a beta 1.2.0, and any non-numeric part becomes
            // 0.
            val split = version.trim().split("-")

            val beta = split.size > 1 && split[1].contains("beta", ignoreCase = true)
            val digits = split[0].split(".")
                .map { it.toIntOrNull() ?: 0 }
            return Version(
                beta,
                digits.getOrElse(0) { 0 },
                digits.getOrElse(1) { 0 },
                digits.getOrElse(2) { 0 },
            )
        }
    }

    override fun compareTo(other: Version): Int =
        when {
            major != other.major -> major.compareTo(other.major)
            minor != other.minor -> minor.compareTo(other.minor)
            patch != other.patch -> patch.compareTo(other.patch)
            // When the numbers are equal, a beta version sorts before the release.
            beta != other.beta -> when (beta) {
                true -> -1
                else -> 1
            }

            else -> 0
        }

    override fun toString(): String =
        if (beta) "$major.$minor.$patch.beta" else "$major.$minor.$patch"
}
