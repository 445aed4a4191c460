/*
 * Runs a story against a product inside execute and returns its deferred result, passing along the
 * optional progress handler and operations context.
 */
package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.UsbProduct
import kotlinx.coroutines.Deferred

fun <T : UsbProduct, R> T.executeStory(
    story: Story<T, R>,
    progressHandler: ((StoryProgress) -> Unit)? = null,
    context: OperationsContext? = null
): Deferred<Result<R>> {
    return execute {
        story.run(this@executeStory, progressHandler, context)
    }
}
