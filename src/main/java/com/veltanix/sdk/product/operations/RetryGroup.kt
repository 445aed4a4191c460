/*
 * Reruns a list of operations from startOpIndex when one fails with an error the predicate
 * accepts, up to maxRetryCount times. start resets the counter, so it must run before each use;
 * the counter is mutable state of this instance, which is why clone builds a new group with its
 * own counter.
 */
package com.veltanix.sdk.product.operations

open class RetryGroup<T>(
    override var operationRefs: List<OperationRef<T, *>>,
    internal val contextKey: ContextKey<Unit>,
    internal val maxRetryCount: Int,
    internal val onRetryBlock: (suspend (T) -> Unit)? = null,
    internal val predicate: (Throwable) -> Boolean,
) : StoryGroup<T> {

    private var attemptCounter = 0

    override fun determineNextStep(opRef: OperationRef<T, *>, attempt: OperationAttempt<*>, context: OperationsContext, startOpIndex: Int): FlowAction<T>? {
        if (attempt.isFailure.not()) return null
        val err = attempt.result.exceptionOrNull()!!
        if (!predicate.invoke(err)) {
            return FlowAction.Stop(err)
        }
        // With maxRetryCount 2, the third accepted failure stops with NoMoreRetryLeft.
        return if (attemptCounter >= maxRetryCount) {
            FlowAction.Stop(OperationError.NoMoreRetryLeft(maxRetryCount, err))
        } else {
            // The counter rises only when this jump callback runs, not when the jump is decided.
            FlowAction.JumpTo(startOpIndex) { currentValue ->
                attemptCounter += 1
                onRetryBlock?.invoke(currentValue)
            }
        }
    }

    override fun start(context: OperationsContext) {
        attemptCounter = 0
    }

    override fun clone(): RetryGroup<T> = RetryGroup(
        operationRefs,
        contextKey,
        maxRetryCount,
        onRetryBlock,
        predicate,
    )

}
