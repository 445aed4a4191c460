/*
 * Runs an operation on a product inside the product's execute block, registers the timed attempt
 * in the context, and completes with the context's last registered result.
 */
@file:JvmName("OperationKt")

package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.UsbProduct
import kotlinx.coroutines.Deferred

fun <T : UsbProduct, R> T.executeOperation(
    operation: Operation<T, R>,
    context: OperationsContext = OperationsContext(),
): Deferred<Result<R>> {
    return execute {
        val attempt = operation.run(this@executeOperation, context)

        context.registerAttempt(operation.key, attempt)
        context.getLastResult<R>()
    }
}
