/*
 * Runs an ordered list of operation references against an executor and returns the last
 * operation's result. Groups can change the order in which operations run. lockOperations turns
 * the groups into index ranges and gives each operation the groups that cover it. run walks that
 * list by index and calls resolveNext after every attempt to choose Next, JumpTo or Stop. Progress
 * is scaled by weight() and shared through the context under a companion key so nested stories can
 * report into it.
 */
package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.UsbProduct
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Executable story with a typed final result payload.
 * Stories compose operations and groups, emit execution progress updates, and return a Result of type R.
 */
open class Story<T, R : Any?>(
    val name: String,
    operationRefs: List<OperationRef<T, *>> = emptyList(),
    allGroups: List<StoryGroup<T>> = emptyList()
) {
    var operationRefs = operationRefs

    var allGroups = allGroups

    private var lastExecutionDuration: Duration? = null

    fun lastExecutionDuration(): Duration? = lastExecutionDuration

    val isEmpty: Boolean
        get() = this.operationRefs.isEmpty()

    fun key(): ContextKey<R> {
        // Throws on an empty story because last() needs at least one element. The cast is
        // unchecked.
        return this.operationRefs.last().key as ContextKey<R>
    }

    fun weight(lOps: List<LockedOperation<T>>? = null): Int {
        val lockedOperations = lOps ?: this.lockOperations().first
        // Repeat factors are multiplied, as nested repeats run. For example, an operation of
        // weight 2 inside repeat groups of 3 and 4 iterations counts 2 × 12 = 24. An operation in
        // no repeat group, or in an empty one, counts once because of coerceAtLeast(1).
        return lockedOperations.sumOf { lockedOperation ->
            val repeatFactor = lockedOperation.groups
                .map { it.group }
                .filterIsInstance<RepeatGroup<*, *>>()
                .fold(1) { factor, group -> factor * group.totalIterations().coerceAtLeast(1) }

            lockedOperation.opRef.weight() * repeatFactor
        }
    }

    protected fun lockOperations(): Pair<List<LockedOperation<T>>, List<LockedGroup<T>>> {
        // Each run works on clones of the groups. useCount starts at 0 for every lock.
        val flowGroups = this.allGroups.map { storyGroup ->
            LockedGroup(
                group = storyGroup.clone(),
                startIndex = this.operationRefs.indexOf(storyGroup.startOp),
                stopIndex = this.operationRefs.indexOf(storyGroup.endOp),
                useCount = 0
            )
        }
        // Groups are sorted narrowest first, so inner groups decide before outer ones. For
        // example, at index 3 the group 2..4 (span 2) comes before the group 0..5 (span 5).
        val ops = this.operationRefs.mapIndexed { idx, opRef ->
            val rel = flowGroups
                .filter { g -> idx <= g.stopIndex && g.startIndex <= idx }
                .sortedBy { it.stopIndex - it.startIndex }
            LockedOperation(opRef, rel)
        }

        return (ops to flowGroups)
    }

    private fun <T> resolveNext(
        lockedOperation: LockedOperation<T>,
        attempt: OperationAttempt<*>,
        context: OperationsContext,
    ): Pair<FlowAction<T>, LockedGroup<T>?> {
        var lastStop: FlowAction.Stop? = null
        // The first group that returns a non-Stop action wins. A Stop is only remembered, so an
        // outer group can still answer instead, for example with a jump.
        for (group in lockedOperation.groups) {
            val action = group.group.determineNextStep(
                opRef = lockedOperation.opRef,
                attempt = attempt,
                context = context,
                startOpIndex = group.startIndex
            )

            if (action is FlowAction.Stop) {
                if (lastStop == null) lastStop = action
                continue
            }

            if (action != null) {
                return action to group
            }
        }

        // This fallback applies when no group acted. It uses the first Stop seen, otherwise Next
        // on success, otherwise a Stop carrying the failed attempt's exception.
        val resolvedAction = lastStop ?: if (attempt.isSuccess) {
            FlowAction.Next
        } else {
            FlowAction.Stop(attempt.result.exceptionOrNull()!!)
        }
        return resolvedAction to null
    }

    suspend fun run(
        executor: T,
        progressHandler: ((StoryProgress) -> Unit)? = null,
        context: OperationsContext? = null
    ): Result<R> =
        withContext(Dispatchers.IO) {
            val startMark = TimeSource.Monotonic.markNow()
            // Locking happens on every call, so each run gets fresh group clones.
            val (flow, groups) = this@Story.lockOperations()
            val ctx = context ?: OperationsContext()
            val progress = StoryProgressContainer(
                progressHandler,
                this@Story.weight(flow),
                ctx
            )
            ctx.setData(nestedProgressKey(), progress.nestedProgress())
            // This return comes before the try block, so didEnd is not called and
            // lastExecutionDuration keeps its earlier value.
            if (flow.isEmpty()) {
                return@withContext Result.failure(Exception("No operations provided for story execution"))
            }
            try {
                progress.willStart()
                var idx = 0
                var nextAction: FlowAction<T>? = null
                var lastGroup: LockedGroup<T>? = null
                var finalResult: Result<R>? = null
                while (idx < flow.size) {
                    val item = flow[idx]
                    val opRef = item.opRef
                    val operation = opRef.operation
                    progress.willStartOperation(item)

                    // Groups that begin here are started on the first operation, where nextAction
                    // is null, and when this index was reached by a plain Next, but not when
                    // arriving through a JumpTo, so a retry keeps its count.
                    if (nextAction !is FlowAction.JumpTo) {
                        val started = groups.filter { g -> g.startIndex == idx }
                        started.forEach { g -> g.group.start(ctx) }
                    }

                    val attempt = operation.run(executor, ctx)
                    // The attempt is recorded in the context before resolveNext decides the next
                    // step.
                    ctx.registerAttempt(operation.key, attempt)
                    progress.handleAttempt(item, attempt)

                    val pair = this@Story.resolveNext(item, attempt, ctx)
                    lastGroup = pair.second
                    val action = pair.first
                    nextAction = action

                    if (action is FlowAction.JumpTo) {
                        // beforeJump runs before the index moves. An out-of-range jump index makes
                        // flow[idx] throw, which ends the run as a failure.
                        action.beforeJump?.invoke(executor)
                        idx = action.index

                        val newItem = flow[idx]
                        // Progress is rewound to the jump target only for retry groups, by
                        // subtracting that group's useCount.
                        if (lastGroup?.group is RetryGroup<*>) {
                            progress.update(newItem, -lastGroup.useCount)
                        }
                        continue
                    }

                    if (action is FlowAction.Stop) {
                        finalResult = Result.failure(action.failure)
                        break
                    }

                    idx += 1
                }

                // Without a Stop, the result is the context's lastResult, cast unchecked to R.
                finalResult ?: ctx.getLastResult<R>()
            } catch (e: Throwable) {
                // Cancellation is rethrown so coroutine cancellation propagates. Any other
                // throwable becomes a failed Result.
                if (e is CancellationException) throw e
                Result.failure(e)
            } finally {
                progress.didEnd()
                // The duration is recorded whether the run succeeded, failed or was cancelled.
                lastExecutionDuration = startMark.elapsedNow()
            }
        }

    companion object {
        private val nestedProgressKey = ContextKey<(StoryProgress) -> Unit>("nested_story_progress")

        internal fun nestedProgressKey() = nestedProgressKey
    }
}

/*
 * Runs a story against a product inside execute and returns its deferred result, passing along the
 * optional progress handler and operations context.
 */
fun <T : UsbProduct, R> T.executeStory(
    story: Story<T, R>,
    progressHandler: ((StoryProgress) -> Unit)? = null,
    context: OperationsContext? = null
): Deferred<Result<R>> {
    return execute {
        story.run(this@executeStory, progressHandler, context)
    }
}
