package com.veltanix.sdk.product.common

/**
 * Interface for a binary file iterator that is "sized," meaning it returns
 * pre-sized chunks.
 */
interface ChunkIterator : BaseIterator<Chunk> {
    /**
     * Returns the total number of chunks this iterator will produce.
     * @return The total number of chunks.
     */
    fun totalChunksSize(): Int

    /**
     * Returns the next available chunk.
     * @return A [Chunk] object containing the block id and ByteBuffer.
     */
    override fun next(): Chunk
}
