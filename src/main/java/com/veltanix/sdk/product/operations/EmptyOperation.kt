/*
 * A no-op Operation under the fixed key "empty" that always succeeds with Unit.
 */
package com.veltanix.sdk.product.operations

internal class EmptyOperation<E> : Operation<E, Unit> {

    override val key: ContextKey<Unit> = ContextKey("empty")

    override suspend fun execute(executor: E, context: OperationsContext): Result<Unit> =
        Result.success(Unit)

}
