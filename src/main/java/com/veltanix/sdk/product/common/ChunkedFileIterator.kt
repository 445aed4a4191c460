/*
 * Reads a file from disk chunk by chunk, copying each piece into a fresh direct ByteBuffer wrapped
 * in a Chunk. One FileInputStream stays open across calls. next reads from it, updates the running
 * count and byte total, and closes it once nothing is left, after which hasNext reports false.
 * restart closes and reopens the stream so reading starts again from the beginning, and close
 * lets a consumer that stops early, or reads an empty file, release it. progress and remaining
 * compare the byte total with the file length taken at construction.
 */
package com.veltanix.sdk.product.common

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.NoSuchElementException

/**
 * A class that iterates large files in chunks.
 *
 * @property filePath Path of the file to be iterated.
 * @property chunkSize Size of each chunk.
 */
class ChunkedFileIterator(
    private val filePath: String,
    private val chunkSize: Int
) : ChunkIterator, Closeable {
    private var inputStream: InputStream = FileInputStream(filePath)
    private var totalCount = 0
    private var totalRead = 0
    private var totalSize = File(filePath).length().toInt()
    /**
     * Ceiling division of the file length by chunkSize, so a 10-byte file with a chunkSize of 4
     * yields 3 chunks.
     */
    private val chunkCount = totalSize / chunkSize + if (totalSize % chunkSize != 0) 1 else 0

    private var isClosed = false

    override fun close() {
        inputStream.close()
        isClosed = true
    }

    override fun restart() {
        close()
        // Reopen the file so iteration starts again from the beginning
        inputStream = FileInputStream(filePath)
        totalCount = 0
        totalRead = 0
        isClosed = false
    }

    /**
     * Checks if there's another chunk available.
     *
     * @return `true` if there's another chunk, `false` otherwise.
     */
    override fun hasNext(): Boolean = if (isClosed) {
        false
    } else {
        inputStream.available() > 0
    }

    /**
     * Gets the next chunk.
     *
     * @return The next chunk.
     * @throws NoSuchElementException if there's no next chunk.
     */
    override fun next(): Chunk {
        if (isClosed) throw IllegalStateException("The iterator has been closed.")
        if (!hasNext()) throw NoSuchElementException("No more chunks available.")
        val currentChunkSize = minOf(inputStream.available(), chunkSize)
        val byteArray = ByteArray(currentChunkSize)

        try {
            // Read bytes from input stream
            inputStream.read(byteArray)
        } catch (e: Exception) {
            // If the exception is thrown, close the iterator and re-throw the exception
            close()
            throw e
        }

        totalCount++
        totalRead += byteArray.size
        val buffer = ByteBuffer.allocateDirect(byteArray.size)

        buffer.put(byteArray)
        // put left the position at the end of the chunk, so rewinding lets the consumer read it
        // from its first byte.
        buffer.rewind()

        // Closing right after the final chunk sets isClosed, so later hasNext calls return false
        // without querying the stream, and later next calls throw IllegalStateException.
        if (!hasNext()) close()
        return Chunk(totalCount, buffer)
    }

    override fun totalSize(): Int = chunkCount
    override fun totalChunksSize(): Int = totalSize
    override fun progress(): Float = totalRead.toFloat() / totalSize.toFloat()
    override fun remaining() = totalSize - totalRead
}
