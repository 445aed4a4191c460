/*
 * Tracks progress through a run of locked operations and forwards StoryProgress events to the
 * optional progressHandler. The caller is expected to call willStart, then willStartOperation and
 * handleAttempt for each operation, and finally didEnd. willStartOperation records the current
 * operation, which handleEvent and the nestedProgress callback both depend on. Reported progress
 * is the count of completed steps divided by lockedWeight.
 */
package com.veltanix.sdk.product.operations

class StoryProgressContainer(
    val progressHandler: ((StoryProgress) -> Unit)? = null,
    totalLockedWeight: Int = 1,
    private val context: OperationsContext) {

    // Total weight of the locked work, at least 1
    private val lockedWeight: Int = totalLockedWeight.coerceAtLeast(1)

    // Tracking current progress
    private var currentProgress = 0

    // Keep track of current operation that emits progress from
    // deeper within the pipeline
    private var currentLockedOperation: LockedOperation<*>? = null

    /**
     * Increment progress by [increment] steps
     * defaults to 1 step
     */
    fun update(lockedOp: LockedOperation<*>, increment: Int = 1) {
        // For example, with lockedWeight 4, the second unit step emits a ProgressUpdate of 0.5 (2
        // / 4).
        currentProgress += increment
        // Each group of the operation accumulates the same increment in its useCount.
        lockedOp.groups.forEach { group -> group.useCount += increment }
        progressHandler?.invoke(
            StoryProgress.ProgressUpdate(currentProgress.toFloat() / lockedWeight)
        )
    }

    fun handleEvent(evt: StoryProgress) {
        // Guard current operation is not nested, else to avoid emitting events twice
        // This should still emit ProgressUpdates in case 'hidden' operations exist deeper
        val currentLockedOperation = currentLockedOperation ?: return
        val isNestedStory = currentLockedOperation.opRef.operation is NestedStoryOperation<*, *, *>
        // Inside a nested story operation, the inner story's start, retry and end events are not
        // forwarded, but other events such as failures still pass through.
        if (isNestedStory && (evt is StoryProgress.DidEndOperation ||
                    evt is StoryProgress.WillStartOperation ||
                    evt is StoryProgress.WillRetryOperation)) return
        progressHandler?.invoke(evt)
    }

    fun handleAttempt(lockedOp: LockedOperation<*>, attempt: OperationAttempt<*>) {
        // A failure emits DidFailOperation without advancing progress, so only successful attempts
        // count as steps.
        if (attempt.isFailure) {
            progressHandler?.invoke(
                StoryProgress.DidFailOperation(lockedOp.opRef.operation, attempt)
            )
        } else {
            // A nested story's steps were already counted as its own progress updates came in.
            if (lockedOp.opRef.operation !is NestedStoryOperation<*, *, *>) update(lockedOp)
            progressHandler?.invoke(
                StoryProgress.DidEndOperation(lockedOp.opRef.operation, attempt)
            )
        }
    }

    fun willStart() {
        progressHandler?.invoke(StoryProgress.WillStart(this.lockedWeight))
    }

    fun willStartOperation(lockedOp: LockedOperation<*>) {
        val operation = lockedOp.opRef.operation
        currentLockedOperation = lockedOp
        // An operation whose key is already present in the context is reported as a retry.
        if (context.hasKey(operation.key)) {
            progressHandler?.invoke(StoryProgress.WillRetryOperation(operation))
        } else {
            progressHandler?.invoke(StoryProgress.WillStartOperation(operation))
        }
    }

    fun nestedProgress(): ((StoryProgress) -> Unit) {
        return { progressEvt ->
            when (progressEvt) {
                is StoryProgress.ProgressUpdate -> update(currentLockedOperation!!)
                else -> handleEvent(progressEvt)
            }
        }
    }

    fun didEnd() {
        progressHandler?.invoke(StoryProgress.DidEnd(context))
    }
}
