package com.veltanix.sdk.product.common

/**
 * Base exception for any error related to the binary file operations.
 */
sealed class BinaryFileException(message: String, cause: Throwable?) : Exception(message, cause) {

    /**
     * Thrown when the binary file does not exist at the specified path.
     */
    class FileNotFound(path: String) :
        BinaryFileException("File not found at: $path", null)

    /**
     * Thrown when an I/O error occurs while reading the file.
     */
    class ReadError(message: String, cause: Throwable) :
        BinaryFileException(message, cause)

    /**
     * Thrown when the magic number 0x31E18ED8 is not found in the binary file.
     */
    class MagicNumberNotFound :
        BinaryFileException("Magic number sequence not found in binary file.", null)

    /**
     * Thrown when the magic number found at the expected position does not match.
     */
    class InvalidMagicNumber(actual: Int) :
        BinaryFileException("Invalid magic number. Expected 0x31e18ed8, found: 0x${Integer.toHexString(actual)}", null)

    /**
     * Thrown when the binary descriptor is malformed or the data is insufficient to parse it.
     */
    class InvalidDescriptor(message: String) :
        BinaryFileException("Descriptor parsing failed: $message", null)

    /**
     * Thrown when the CRC32 checksum of the data does not match the expected value.
     */
    class CrcMismatch(val expected: Int, val actual: Int) :
        BinaryFileException("CRC32 mismatch. Expected: 0x${Integer.toHexString(expected)}, Actual: 0x${Integer.toHexString(actual)}", null)

    /**
     * Thrown when the AES signature verification fails.
     */
    class SignatureMismatch :
        BinaryFileException("AES Signature verification failed.", null)

    /**
     * Thrown when a chunk is requested but the file has reached the end.
     */
    class EndOfStream :
        BinaryFileException("No more chunks available.", null)

    /**
     * Thrown when trying to use an iterator that has already been closed.
     */
    class IteratorClosed :
        BinaryFileException("The iterator has been closed.", null)
}
