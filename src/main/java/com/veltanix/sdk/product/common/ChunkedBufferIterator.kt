/*
 * Splits a ByteBuffer into consecutive chunks of at most chunkSize bytes. Each chunk is returned
 * as a slice that shares memory with the buffer rather than a copy. The buffer's own position acts
 * as the cursor: next advances it, hasNext and remaining read it, and restart rewinds it to zero
 * along with the chunk counter. updateBuffer and updateReadSize swap in a new buffer and then
 * restart.
 */
package com.veltanix.sdk.product.common

import java.nio.ByteBuffer
import java.util.NoSuchElementException

class ChunkedBufferIterator(
    buffer: ByteBuffer,
    private val chunkSize: Int
) : ChunkIterator {
    companion object {

        /** Allocates a direct buffer of the given [size] and returns a [ChunkedBufferIterator] over it */
        fun readBuffer(
            size: Int,
            chunkSize: Int
        ): ChunkedBufferIterator {
            val buffer = ByteBuffer.allocateDirect(size)
            return ChunkedBufferIterator(buffer, chunkSize)
        }
    }

    /**
     * Ceiling division over the current buffer, so a limit of 10 with a chunkSize of 4 gives
     * 2 + 1 = 3 chunks.
     */
    private val chunkCount
        get() = buffer.limit() / chunkSize + if (buffer.limit() % chunkSize != 0) 1 else 0
    private var buffer = buffer

    private var chunkId = 0

    fun buffer(): ByteBuffer = buffer

    private fun nextChunkSize() = minOf(buffer.limit() - buffer.position(), chunkSize)
    override fun remaining() = buffer.remaining()

    override fun hasNext(): Boolean = buffer.hasRemaining()

    override fun restart() {
        buffer.position(0)
        chunkId = 0
    }

    override fun next(): Chunk {
        if (!hasNext()) throw NoSuchElementException("No more chunks available.")
        // The final chunk is shorter when fewer bytes are left; in the example above, the third
        // chunk has 2 bytes.
        val size = nextChunkSize()
        val slice = buffer.slice(buffer.position(), size).apply {
            limit(size)
        }
        buffer.position(buffer.position() + size)
        // Chunk ids are 1-based, so the first chunk returned gets id 1.
        return Chunk(++chunkId, slice)
    }

    override fun totalSize(): Int = chunkCount
    override fun totalChunksSize(): Int = minOf(buffer.limit(), buffer.capacity())

    override fun progress(): Float = buffer.position().toFloat() / buffer.limit().toFloat()

    fun updateBuffer(buffer: ByteBuffer) {
        this.buffer = buffer
        restart()
    }

    /** updates the buffer and allocate memory for buffer in the given [size] **/
    fun updateReadSize(size: Int) {
        val buffer = ByteBuffer.allocateDirect(size)
        updateBuffer(buffer)
    }
}
