/*
 * Runs an operation against a value derived from its executor instead of the executor itself.
 */
package com.veltanix.sdk.product.operations

open class NestedOperation<E, T, O>(
    override val key: ContextKey<O>,
    internal val transformer: suspend (E) -> T,
    /**
     * data = progress
     */
    internal val executeBlock: suspend T.(OperationsContext) -> Result<O>,
) : Operation<E, O> {

    override suspend fun execute(executor: E, context: OperationsContext): Result<O> {
        // The transformed value becomes executeBlock's receiver, so it must be computed first.
        val nested = transformer(executor)
        return executeBlock(nested, context)
    }

}
