/*
 * Adapts a suspend lambda into an Operation whose execute forwards executor and context and
 * returns its Result unchanged.
 */
package com.veltanix.sdk.product.operations

internal class BaseOperation<E, O>(
    override val key: ContextKey<O>,
    private val executeBlock: suspend (E, OperationsContext) -> Result<O>,
) : Operation<E, O> {

    override suspend fun execute(executor: E, context: OperationsContext): Result<O> =
        executeBlock(executor, context)

}
