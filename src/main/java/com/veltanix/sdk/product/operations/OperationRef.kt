/*
 * Lets decorators be chained fluently on one mutable reference: each builder passes the held
 * operation to the same-named top-level function, stores the returned wrapper and returns this.
 * key, execute and weight forward to whatever is held at call time.
 */
package com.veltanix.sdk.product.operations

/**
 * Constructor should not check gate condition.
 */
class OperationRef<E, O>(var operation: Operation<E, O>) : Operation<E, O> {
    /**
     * Read on every access, so an updateKey call changes the key reported afterwards.
     */
    override val key: ContextKey<O> get() = operation.key
    /**
     * Only execute is forwarded; the inherited run times this call, so any run override on the
     * held operation is bypassed.
     */
    override suspend fun execute(executor: E, context: OperationsContext): Result<O> {
        return operation.execute(executor, context)
    }

    override fun weight(): Int = operation.weight()

    fun before(block: suspend (E, OperationsContext) -> Unit): OperationRef<E, O> {
        // Each call wraps the current operation, so the last builder applied becomes the outermost
        // layer.
        operation = before(operation, block)
        return this
    }

    fun withGate(predicate: (E, OperationsContext) -> Boolean): OperationRef<E, O> {
        operation = withGate(operation, predicate)
        return this
    }

    fun after(block: suspend (E, OperationsContext, OperationAttempt<O>) -> Unit): OperationRef<E, O> {
        operation = after(operation, block)
        return this
    }

    fun afterSuccess(block: suspend (E, OperationsContext, OperationAttempt<O>, O) -> Unit): OperationRef<E, O> {
        operation = afterSuccess(operation, block)
        return this
    }

    fun verify(validator: (O) -> Boolean): OperationRef<E, O> {
        operation = verify(operation, validator)
        return this
    }

    fun updateName(newName: String): OperationRef<E, O> {
        operation = updateName(operation, newName)
        return this
    }

    fun updateKey(key: ContextKey<O>): OperationRef<E, O> {
        operation = updateKey(operation, key)
        return this
    }

    fun successOrDefault(value: O, predicate: (Throwable) -> Boolean = { true }): OperationRef<E, O> {
        operation = successOrDefault(operation, value, predicate)
        return this
    }

    fun successOrDefaultWithBlock(predicate: (Throwable) -> Boolean = { true }, default: (Throwable) -> O): OperationRef<E, O> {
        operation = successOrDefaultWithBlock(operation, predicate, default)
        return this
    }
}
