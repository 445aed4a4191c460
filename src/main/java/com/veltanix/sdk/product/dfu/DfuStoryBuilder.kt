/*
 * Collects caller-supplied blocks for each phase of a firmware update and assembles them, in a
 * fixed order, into one Story. Phase methods append blocks, except reboot, which replaces the
 * previous one. build requires a reboot block and validates the binary. It then emits the
 * pre-reboot blocks, the reboot and a remount wait, and next a nested dfuUpdate story on the
 * DfuModule: idle check, pre-upload blocks, chunked upload, post-upload blocks and manifest. A
 * second remount wait, the post-remount blocks and a closing empty operation follow.
 */
package com.veltanix.sdk.product.dfu

import com.veltanix.sdk.product.UsbProductImpl
import com.veltanix.sdk.product.common.BinaryFile
import com.veltanix.sdk.product.common.Chunk
import com.veltanix.sdk.product.operations.EmptyOperation
import com.veltanix.sdk.product.operations.Story
import com.veltanix.sdk.product.operations.StoryBuilder
import com.veltanix.sdk.product.operations.StoryDsl
import com.veltanix.sdk.product.operations.storyBuilder
import kotlin.time.Duration

/**
 * T types the reboot and remount phases, while the upload-phase blocks receive the DfuModule
 * obtained from the product.
 */
@StoryDsl
class DfuStoryBuilder<T : DfuProduct>
{
    private var beforeRebootBlocks: List<StoryBuilder<T, Unit>.() -> Unit> = emptyList()
    /**
     * Only the most recent reboot block is kept, and build fails while this is still null.
     */
    private var rebootBlock: (StoryBuilder<T, Unit>.() -> Unit)? = null
    private var beforeUploadBlocks: List<StoryBuilder<DfuModule, Unit>.() -> Unit> = emptyList()
    private var afterUploadBlocks: List<StoryBuilder<DfuModule, Unit>.() -> Unit> = emptyList()
    private var afterRemountBlocks: List<StoryBuilder<T, Unit>.() -> Unit> = emptyList()

    fun beforeReboot(block: StoryBuilder<T, Unit>.() -> Unit) {
        // Appending builds a new list, so blocks run in the order they were registered.
        beforeRebootBlocks = beforeRebootBlocks + block
    }

    fun reboot(block: StoryBuilder<T, Unit>.() -> Unit) {
        rebootBlock = block
    }

    fun beforeUpload(block: StoryBuilder<DfuModule, Unit>.() -> Unit) {
        beforeUploadBlocks = beforeUploadBlocks + block
    }

    fun afterUpload(block: StoryBuilder<DfuModule, Unit>.() -> Unit) {
        afterUploadBlocks = afterUploadBlocks + block
    }

    fun afterRemount(block: StoryBuilder<T, Unit>.() -> Unit) {
        afterRemountBlocks = afterRemountBlocks + block
    }

    /**
     * timeoutRemount bounds both remount waits, and chunkSize is passed to the file's chunk
     * iterator.
     */
    internal fun build(
        name: String,
        file: BinaryFile,
        timeoutRemount: Duration,
        chunkSize: Int,
    ): Story<T, Unit> {

        // These snapshots mean that phase calls made after build returns do not change the built
        // story.
        val capturedBeforeReboot = beforeRebootBlocks
        // error throws IllegalStateException when reboot was never called.
        val capturedReboot = rebootBlock
            ?: error("DfuStory requires a 'rebootBlock' to be set.")
        val capturedBeforeUpload = beforeUploadBlocks
        val capturedAfterUpload = afterUploadBlocks
        val capturedAfterRemount = afterRemountBlocks

        // Pre-flight: verify the binary is valid
        check(file.isCrcValid) { "Binary is not valid. CRC check failed." }
        // Both checks run eagerly inside build, so a bad binary fails before any operation reaches
        // the device.
        check(file.isSignatureValid) { "Binary is not valid. Signature check failed." }

        // The top-level story runs against the product T, and only the nested dfuUpdate story
        // switches to DfuModule.
        return storyBuilder(name) {
            // Pre-reboot operations
            capturedBeforeReboot.forEach { block ->
                block()
            }

            // Reboot (REQUIRED)
            capturedReboot()

            // Wait for the Device to be remounted after reboot
            operation(UsbProductImpl.waitForRemountOperation<T>(timeoutRemount))
                .withGate { p, _ -> !p.isDfu() }

            // Add gate to everything before dfuUpdate
            for (op in operations) {
                // The same not-in-DFU gate is attached to every operation added so far: the
                // pre-reboot blocks, the reboot and the first remount wait. Operations added after
                // this loop get no such gate.
                op.withGate { p, _ -> !p.isDfu() }
            }

            // Upgrade into DFU mode
            nestedStory("dfuUpdate", { product ->
                product.dfuModule()
            }) {
                // Check that the device is idle in DFU mode after it has rebooted
                operation("checkStatus") { module, _ ->
                    module.dfuExecutor().getStatus()
                }.verify { status ->
                    if (status.state != DfuStateCode.DFU_IDLE) {
                        // A non-idle state throws with the state in the message instead of
                        // returning false.
                        throw IllegalStateException("Invalid state ${status.state} after reboot in dfu")
                    }
                    // Reached only when the state is DFU_IDLE.
                    true
                }

                // Pre-upload operations
                capturedBeforeUpload.forEach { block ->
                    block()
                }

                // Upload operations
                withRepeat<Chunk, Unit>(file.getChunkIterator(chunkSize), "uploadGroup") { chunkKey ->
                    operation("uploadChunk") { module, context ->
                        val chunk = context.getData(chunkKey)!!
                        // Each repetition fetches the chunk stored under its own key and downloads
                        // it, and `!!` throws if that key has no data.
                        module.dfuExecutor().downloadChunk(chunk)
                    }
                }

                // Post-upload operations
                capturedAfterUpload.forEach { block ->
                    block()
                }

                // Finally, instruct the device to start the new firmware
                operation("manifestNewFirmware") { module, _ ->
                    module.dfuExecutor().manifestNewFirmware()
                }.successOrDefault(Unit) { _ ->
                    // Any failure of this operation is ignored
                    true
                }
            }

            // Wait for remount
            operation(UsbProductImpl.waitForRemountOperation<T>(timeoutRemount))

            // Post-reboot operations
            capturedAfterRemount.forEach { block ->
                block()
            }

            // Always add an empty operation at the end
            operation(EmptyOperation())
        }
    }
}
