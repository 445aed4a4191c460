/*
 * Repeats a list of operation references once per iterator element, storing the current element in
 * the context under contextKey. start must be called first: it restarts the iterator and stores
 * the first element. Each successful arrival at endOp stores the next element and jumps back to
 * startOpIndex; a null result lets the flow go on.
 */
package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.common.BaseIterator

class RepeatGroup<T, I>(
    override var operationRefs: List<OperationRef<T, *>>,
    private val iterator: BaseIterator<I>,
    private val contextKey: ContextKey<I>
) : StoryGroup<T> {

    fun totalIterations() = iterator.totalSize()

    /**
     * This assumes every pass runs all references; with 3 references and 4 elements it gives 12.
     */
    fun totalOperationsCount() = operationRefs.size * iterator.totalSize()

    override fun determineNextStep(opRef: OperationRef<T, *>, attempt: OperationAttempt<*>, context: OperationsContext, startOpIndex: Int): FlowAction<T>? {
        if (attempt.isFailure) return null
        return when (opRef) {
            endOp -> {
                if (iterator.hasNext()) {
                    context.setData(contextKey, iterator.next())
                    FlowAction.JumpTo(startOpIndex)
                } else {
                    null
                }
            }
            else -> {
                null
            }
        }
    }

    override fun start(context: OperationsContext) {
        iterator.restart()
        if (iterator.hasNext()) context.setData(contextKey, iterator.next())
    }

    override fun clone(): RepeatGroup<T, I> = RepeatGroup(
        operationRefs,
        iterator,
        contextKey
    )

}
