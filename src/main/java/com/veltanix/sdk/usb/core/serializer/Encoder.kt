/*
 * kotlinx.serialization encoder for the USB packets: fields in declaration order with no framing.
 * Boolean and Byte take one byte, an enum one byte holding its ordinal, and multi-byte integers
 * are little-endian, as on the USB wire. Unsigned values are written as their signed counterparts.
 */
package com.veltanix.sdk.usb.core.serializer

import java.io.DataOutputStream
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

@OptIn(ExperimentalSerializationApi::class)
class Encoder(private val output: DataOutputStream) : AbstractEncoder() {

    override val serializersModule: SerializersModule = EmptySerializersModule()

    override fun encodeBoolean(value: Boolean) = output.writeByte(if (value) 1 else 0)

    override fun encodeByte(value: Byte) = output.writeByte(value.toInt())

    override fun encodeShort(value: Short) = output.writeShort(java.lang.Short.reverseBytes(value).toInt())

    override fun encodeInt(value: Int) = output.writeInt(Integer.reverseBytes(value))

    override fun encodeLong(value: Long) = output.writeLong(java.lang.Long.reverseBytes(value))

    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = output.writeByte(index)
}
