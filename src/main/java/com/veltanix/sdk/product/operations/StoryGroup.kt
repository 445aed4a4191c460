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
        attempt: OperationAttempt<*>?,
        context: OperationsContext,
        startOpIndex: Int
    ): FlowAction<T>
}
