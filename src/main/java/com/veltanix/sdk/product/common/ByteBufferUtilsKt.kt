package com.veltanix.sdk.product.common

import java.nio.ByteBuffer

fun ByteBuffer.toUByteArray(): Array<UByte> {
    val base = this.position()
    val length = this.remaining()

    return Array(length) { i ->
        this.get(base + i).toUByte()
    }
}

fun ByteBuffer.printContentAsTable() {
    val localBuffer = this.duplicate()
    val bytes = ByteArray(localBuffer.remaining())
    localBuffer.get(bytes)

    val bytesPerRow = 16
    val separatorInterval = 4

    // Calculation of exact width for the hex section
    // Each group of 4 bytes is "XX XX XX XX " (12 chars) + 2 for the "  " separator
    // Total width = 54 characters to ensure ASCII alignment
    val hexWidth = (bytesPerRow / separatorInterval) * (separatorInterval * 3) + (bytesPerRow / separatorInterval - 1) * 2

    var currentOffset = 0L

    // 1. Chunking bytes into rows of 16
    bytes.asSequence().chunked(bytesPerRow).forEach { chunk ->

        // 2. Offset (8 hex digits + space)
        val offsetHex = "0x%08x ".format(currentOffset)

        // 3. Hex Section with Groups of 4
        val hexBuilder = StringBuilder()
        chunk.forEachIndexed { index, byte ->
            if (index > 0 && index % separatorInterval == 0) {
                hexBuilder.append("  ") // Indentation for new group
            }
            hexBuilder.append("%02x ".format(byte))
        }

        // Manual padding for short lines to maintain alignment
        while (hexBuilder.length < hexWidth) {
            hexBuilder.append(" ")
        }

        // 4. ASCII Section
        val asciiRepresentation = chunk.map { byte ->
            if (byte in 32..126) byte.toInt().toChar() else '.'
        }.joinToString("")

        // 5. Row Assembly and Print
        val row = StringBuilder()
            .append(offsetHex)
            .append(" | ")
            .append(hexBuilder.toString())
            .append(" | ")
            .append(asciiRepresentation)
            .append(" |")
            .toString()

        println(row)
        currentOffset += chunk.size
    }
}

fun ByteBuffer.printAsCStyleArray(
    variableName: String = "array",
    typeName: String = "uint8_t"
) {
    val localBuffer = this.duplicate()
    val bytes = ByteArray(localBuffer.remaining())
    localBuffer.get(bytes)

    // 1. Define the Define header to simplify C/C++ usage
    val nameUpperCase = variableName.uppercase()
    println("#define ${nameUpperCase}_SIZE ${bytes.size}")
    println("$typeName $variableName[${nameUpperCase}_SIZE] = {")

    // 2. Format bytes in a C-compatible hex line
    bytes.forEachIndexed { index, byte ->
        val hexString = "%02X".format(byte)
        print("0x$hexString")

        // Add comma only if it's not the last element
        if (index < bytes.size - 1) {
            print(", ")
        }

        // New line every 16 bytes for better readability in C headers
        if ((index + 1) % 16 == 0) {
            println()
        }
    }

    println("\n};")
}
