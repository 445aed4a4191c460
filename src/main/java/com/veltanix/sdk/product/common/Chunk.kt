/*
 * Holds one block from a ChunkIterator, with its id and bytes.
 */
package com.veltanix.sdk.product.common

import java.nio.ByteBuffer

class Chunk(val id: Int, val data: ByteBuffer)
