/*
 * Returns the index where a byte sequence first starts, or -1 if it does not occur.
 */
package com.veltanix.sdk.product.common

internal fun ByteArray.findSequence(sequence: ByteArray): Int {
    // A sequence longer than the array makes this range empty, so -1 is returned.
    for (i in 0..this.size - sequence.size) {
        var match = true
        for (j in sequence.indices) {
            if (this[i + j] != sequence[j]) {
                match = false
                break
            }
        }
        if (match) return i
    }
    return -1
}
