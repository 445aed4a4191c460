package com.veltanix.sdk.product.common

/**
 * A common interface for iterators that expose progress and size information.
 *
 * @param T The type of element emitted by the iterator (e.g., Chunk).
 */
interface BaseIterator<T> : Iterator<T> {
    /**
     * Returns the total number of items or the total size of the resource.
     */
    fun totalSize(): Int

    /**
     * Returns the number of items or bytes remaining in the iteration.
     */
    fun remaining(): Int

    /**
     * Returns the current progress.
     */
    fun progress(): Float

    /**
     * Restarts the iterator.
     */
    fun restart()
}
