/*
 * kotlinx.serialization decoder that reads what Encoder writes: fields in declaration order with
 * no framing, one byte for Boolean, Byte and an enum's ordinal, little-endian multi-byte integers.
 */
package com.veltanix.sdk.usb.core.serializer

import java.io.DataInputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@OptIn(ExperimentalSerializationApi::class)
class Decoder(private val input: DataInputStream) : AbstractDecoder() {

    private var elementIndex = 0

    override val serializersModule: SerializersModule = EmptySerializersModule()

    // Every field is present and in order, so elements are read one after another.
    override fun decodeSequentially(): Boolean = true

    override fun decodeElementIndex(descriptor: SerialDescriptor): Int =
        if (elementIndex == descriptor.elementsCount) CompositeDecoder.DECODE_DONE else elementIndex++

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = Decoder(input)

    override fun decodeBoolean(): Boolean = input.readByte() != 0.toByte()

    override fun decodeByte(): Byte = input.readByte()

    override fun decodeShort(): Short = java.lang.Short.reverseBytes(input.readShort())

    override fun decodeInt(): Int = Integer.reverseBytes(input.readInt())

    override fun decodeLong(): Long = java.lang.Long.reverseBytes(input.readLong())

    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = input.readUnsignedByte()
}
