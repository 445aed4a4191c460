/*
 * A group spans a run of operation refs, and determineNextStep picks the flow action after an
 * attempt.
 */
package com.veltanix.sdk.product.operations

interface StoryGroup<T> {
    var operationRefs: List<OperationRef<T, *>>

    /**
     * Throws NoSuchElementException when operationRefs is empty.
     */
    val startOp get() = operationRefs.first()
    val endOp get() = operationRefs.last()

    fun start(context: OperationsContext) {}
    fun clone(): StoryGroup<T>
    fun determineNextStep(
        opRef: OperationRef<T, *>,
        attempt: OperationAttempt<*>,
        context: OperationsContext,
        startOpIndex: Int
    ): FlowAction<T>?
}

/*
 * Combines several retry groups into one that retries when any member's predicate matches, allows
 * the largest member retry count, and calls every member's retry callback; a single group is
 * returned unchanged.
 */
fun <T> List<RetryGroup<T>>.merge(): RetryGroup<T> {
    if (size == 1) return single()

    val operationRefs = flatMap { it.operationRefs }.distinct()
    // Member context names are joined with "&", so names a and b give a&b.
    val contextKey = ContextKey<Unit>(joinToString("&") {
        it.contextKey.name
    })
    // maxOf throws on an empty list.
    val maxRetryCount = maxOf {
        it.maxRetryCount
    }

    val onRetryBlock: (suspend (T) -> Unit) = { error ->
        forEach {
            it.onRetryBlock?.invoke(error)
        }
    }

    val predicate: (Throwable) -> Boolean = { t ->
        any { it.predicate(t) }
    }

    return RetryGroup(operationRefs, contextKey, maxRetryCount, onRetryBlock, predicate)
}
