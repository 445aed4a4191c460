/*
 * Collects operation references into one flat list and records retry and repeat groups, then
 * packages both into a Story. withRetry, withRepeat and story run a child builder, append its
 * references to this list and merge its groups into allGroups, so group members sit inline in the
 * parent's order. nestedStory instead wraps a built story as one operation.
 */
package com.veltanix.sdk.product.operations

import com.veltanix.sdk.product.common.BaseIterator
import kotlinx.coroutines.delay
import java.util.UUID
import kotlin.time.Duration

@StoryDsl
open class StoryBuilder<T, R> {
    internal val operations = mutableListOf<OperationRef<T, *>>()
    // Tracks the groups created through the helpers, including those of nested builders.
    internal val allGroups = mutableListOf<StoryGroup<T>>()

    fun <O> operation(op: Operation<T, O>): OperationRef<T, O> {
        return op.asReference().also {
            operations += it
        }
    }

    fun <O> operation(name: String, execute: suspend (T, OperationsContext) -> Result<O>): OperationRef<T, O>
        = operation(BaseOperation(ContextKey<O>(name), execute).asReference())

    fun <O> operation(key: ContextKey<O>, execute: suspend (T, OperationsContext) -> Result<O>): OperationRef<T, O>
        = operation(BaseOperation(key, execute).asReference())

    /**
     * With the defaults the predicate rejects every error and maxRetryCount is 0, so a failure
     * stops at once with its own error instead of being retried.
     */
    private fun retry(
        name : String,
        predicate: (Throwable) -> Boolean = { false },
        onRetryBlock: (suspend (T) -> Unit)? = null,
        maxRetryCount: Int = 0,
        retryOperations: List<OperationRef<T, *>>
    ): RetryGroup<T> {
        val newRetryGroup = RetryGroup(
            retryOperations,
            ContextKey<Unit>(name),
            maxRetryCount,
            onRetryBlock,
            predicate
        )
        // The group's references are appended in order, so they sit in the flat list exactly where
        // the group was declared.
        operations.addAll(retryOperations)
        allGroups += newRetryGroup
        return newRetryGroup
    }

    fun <RO> withRetry(
        name: String,
        predicate: (Throwable) -> Boolean = { false },
        onRetryBlock: (suspend (T) -> Unit)? = null,
        maxRetryCount: Int = 0,
        block: StoryBuilder<T, RO>.() -> Unit
    ): RetryGroup<T> {
        val retryBuilder = StoryBuilder<T, RO>().also(block)
        val group = retry(name, predicate, onRetryBlock, maxRetryCount, retryBuilder.operations)
        // Groups made inside the block are merged after the retry group itself, so an outer group
        // comes before its inner groups in allGroups.
        allGroups.addAll(retryBuilder.allGroups)
        return group
    }

    private fun <IT, I : BaseIterator<IT>> repeat(
        name: String,
        iterator: I,
        repeatOperations: List<OperationRef<T, *>>,
        key: ContextKey<IT>,
    ): RepeatGroup<T, IT> {
        val newRepeatGroup = RepeatGroup(
            repeatOperations,
            iterator,
            key,
        )
        operations.addAll(repeatOperations)
        allGroups += newRepeatGroup
        return newRepeatGroup
    }

    fun <I, RO> withRepeat(
        iterator: BaseIterator<I>,
        name: String,
        block: StoryBuilder<T, RO>.(contextKey: ContextKey<I>) -> Unit
    ): RepeatGroup<T, I> {
        val repeatBuilder = StoryBuilder<T, RO>()
        val key = ContextKey<I>(name)
        block.invoke(repeatBuilder, key)
        val group = repeat<I, _>(name, iterator, repeatBuilder.operations, key)
        allGroups.addAll(repeatBuilder.allGroups)
        return group
    }

    fun <R> story(story: Story<T, R>): List<OperationRef<T, *>> {
        operations.addAll(story.operationRefs)
        allGroups.addAll(story.allGroups)
        return story.operationRefs
    }

    fun <R> story(name: String, block: StoryBuilder<T, R>.() -> Unit): List<OperationRef<T, *>>
        = story(StoryBuilder<T, R>().also(block).build(name))

    /**
     * The default name joins the duration in milliseconds with a random UUID, so each wait gets a
     * distinct key; a 1.5 s wait becomes wait-1500 followed by a UUID.
     */
    fun wait(
        duration: Duration,
        name: String = "wait-${duration.inWholeMilliseconds}-${UUID.randomUUID()}"
    ): OperationRef<T, Unit>
        = operation(name) { _, _ ->
            delay(duration)
            Result.success<Unit>(Unit)
        }

    /**
     * toList takes a snapshot, so operations added after build do not change the returned story.
     */
    fun build(name: String): Story<T, R>
        = Story<T, R>(name, operations.toList(), allGroups)

    fun <E, O> nestedStory(
        name: String,
        transformer: suspend (T) -> E,
        block: StoryBuilder<E, O>.() -> Unit,
    ): OperationRef<T, O> {
        val nestedStoryBuilder = StoryBuilder<E, O>()
        block.invoke(nestedStoryBuilder)
        val story = nestedStoryBuilder.build(name)
        // The nested story becomes one reference keyed by name; unlike story(), its operations and
        // groups are not merged into this builder.
        return NestedStoryOperation(ContextKey<O>(name), story, transformer).asReference().also {
            operations += it
        }
    }

}
