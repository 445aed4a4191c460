/*
 * Edits a story's operation list and its groups in place. Every add and insert places
 * OperationRefs into the shared ops list at an index, then calls synchronizeGroupsOnInsert so that
 * groups spanning that point take in the new refs. The lookup methods find positions by key name,
 * regex or predicate, and insertBefore/insertAfter join a lookup with an insert. RetryGroups built
 * here are appended to allGroups.
 */
package com.veltanix.sdk.product.operations

class StoryEditor<E> internal constructor(
    private val ops: MutableList<OperationRef<E, *>>,
    private val allGroups: MutableList<StoryGroup<E>>
) {
    /**
     * Returns a new list, so later edits to ops do not change a list that was already handed out.
     */
    internal fun operations() = ops.toList()

    internal fun allGroups(): List<StoryGroup<E>> = allGroups.toList()

    /**
     * Adds the newly inserted refs to every group whose operation range strictly contains the insert index,
     * keeping each group's refs ordered by their position in the story.
     */
    private fun synchronizeGroupsOnInsert(
        insertIndex: Int,
        newRefs: List<OperationRef<E, *>>
    ) {
        // Group positions are read after the insert, and refs no longer in ops (index -1) are
        // ignored.
        allGroups.forEach { group ->
            val indexes = group.operationRefs.map { ops.indexOf(element = it) }
                .filterNot { it == -1 }
                .sorted()

            if (indexes.isNotEmpty()) {
                val groupRangeStartIndex = indexes.first()
                val groupRangeEndIndex = indexes.last()

                // Example: a group at positions 2..5 gets a ref inserted at 3 and now sits at
                // 2,4,5,6, so 3>2 and 3<=6 and the group takes the ref. Inserting at 2 shifts the
                // group to 3..6, and inserting at 6 leaves it at 2..5, so both fail the check.
                if (insertIndex > groupRangeStartIndex && insertIndex <= groupRangeEndIndex) {
                    // The merge is sorted by position in ops. A ref missing from ops gets -1 and
                    // sorts first.
                    group.operationRefs = listOf(group.operationRefs, newRefs).flatten().sortedBy { ops.indexOf(it) }
                }
            }
        }
    }

    /**
     * The default index 0 prepends. ops.add throws if the index is negative or past the end.
     */
    fun add(index: Int = 0, op: Operation<E, *>) {
        val ref = op.asReference()
        ops.add(index, ref)
        synchronizeGroupsOnInsert(index, listOf(ref))
    }

    fun add(index: Int = 0, operations: List<Operation<E, *>>) {
        val originalRefs = operations.map { it.asReference() }
        ops.addAll(index, originalRefs)
        synchronizeGroupsOnInsert(index, originalRefs)
    }

    fun insert(index: Int, operation: Operation<E, *>) {
        // -1 is the not-found result of the lookup helpers. It is rejected here explicitly, and
        // other bad indexes fail inside ops.add.
        if (index == -1) throw IndexOutOfBoundsException()
        val ref = operation.asReference()
        ops.add(index, ref)
        synchronizeGroupsOnInsert(index, listOf(ref))
    }

    fun insert(index: Int, operations: List<Operation<E, *>>) {
        if (index == -1) throw IndexOutOfBoundsException()
        val originalRefs = operations.map { it.asReference() }
        ops.addAll(index, originalRefs)
        synchronizeGroupsOnInsert(index, originalRefs)
    }

    fun <R> insert(index: Int, builderBlock: StoryBuilder<E, R>.() -> Unit) {
        if (index == -1) throw IndexOutOfBoundsException()
        // The builder's groups are added before synchronization. Their refs all sit at or after
        // index, so the strict start check leaves them unchanged.
        StoryBuilder<E, R>().apply(builderBlock).also {
            ops.addAll(index, it.operations)
            allGroups.addAll(it.allGroups)
            synchronizeGroupsOnInsert(index, it.operations)
        }
    }

    /**
     * The regex must match the whole name. It is compiled again for each element, and the result
     * is -1 when nothing matches.
     */
    fun findOpIndexWithRegex(nameRegex: String) = ops.indexOfFirst { it.key.name.matches(nameRegex.toRegex()) }
    /**
     * Compares names only, so a different key with the same name also matches.
     */
    fun <O> findOpIndexWithKey(key: ContextKey<O>) = ops.indexOfFirst { it.key.name == key.name }
    fun findOpIndexWithPredicate(predicate: (Operation<E, *>) -> Boolean) =
        ops.indexOfFirst { predicate(it.operation) }
    /**
     * first() throws NoSuchElementException when nothing matches. The cast to O is unchecked and
     * only fails where the ref is used.
     */
    fun <O> findOpRegex(nameRegex: String) =
        ops.first { it.key.name.matches(nameRegex.toRegex()) } as OperationRef<E, O>
    fun <O> findOpKey(key: ContextKey<O>) =
        ops.first { it.key.name == key.name } as OperationRef<E, O>

    fun <O> findOp(predicate: (Operation<E, *>) -> Boolean) =
        ops.first { predicate(it.operation) } as OperationRef<E, O>

    fun findGroup(predicate: (StoryGroup<E>) -> Boolean): StoryGroup<E> {
        return allGroups.first { predicate(it) }
    }

    fun filterOps(predicate: (OperationRef<E, *>) -> Boolean) = ops.filter(predicate)

    /**
     * A missing name gives -1, which insert rejects.
     */
    fun <R> insertBefore(nameRegex: String, builderBlock: StoryBuilder<E, R>.() -> Unit) =
        insert(findOpIndexWithRegex(nameRegex), builderBlock)

    fun <R> insertAfter(nameRegex: String, builderBlock: StoryBuilder<E, R>.() -> Unit) =
        findOpIndexWithRegex(nameRegex).run {
            // The -1 check must come before adding 1, because -1+1 would silently insert at the
            // front.
            if (this == -1) throw IndexOutOfBoundsException()
            insert(this + 1, builderBlock)
        }

    fun <R> insertBefore(nameRegex: String, operation: Operation<E, *>) =
        insert(findOpIndexWithRegex(nameRegex), operation)

    fun <R> insertAfter(nameRegex: String, operation: Operation<E, *>) =
        findOpIndexWithRegex(nameRegex).run {
            if (this == -1) throw IndexOutOfBoundsException()
            insert(this + 1, operation)
        }

    fun <R> insertBefore(nameRegex: String, operations: List<Operation<E, *>>) =
        insert(findOpIndexWithRegex(nameRegex), operations)

    fun <R> insertAfter(nameRegex: String, operations: List<Operation<E, *>>) =
        findOpIndexWithRegex(nameRegex).run {
            if (this == -1) throw IndexOutOfBoundsException()
            insert(this + 1, operations)
        }

    private fun <T> patchWithIndex(index: Int, transform: (OperationRef<E, T>) -> OperationRef<E, T>) =
        when (index) {
            -1 -> {
                throw IndexOutOfBoundsException()
            }
            else -> {
                // The transform receives the stored ref itself, and the ref it returns takes that
                // ref's place in ops and in every group that holds it.
                val original = ops[index] as OperationRef<E, T>
                val patched = transform(original)
                ops[index] = patched
                allGroups.forEach { group ->
                    group.operationRefs = group.operationRefs.map { if (it === original) patched else it }
                }
                patched
            }
        }

    fun <T> patch(nameRegex: String, transform: (OperationRef<E, T>) -> OperationRef<E, T>) {
        patchWithIndex(findOpIndexWithRegex(nameRegex), transform)
    }

    fun <T> patch(key: ContextKey<T>, transform: (OperationRef<E, T>) -> OperationRef<E, T>) {
        patchWithIndex(findOpIndexWithKey(key), transform)
    }

    /**
     * Wraps a copy of the given refs in a RetryGroup keyed by name and registers it. By default
     * the predicate returns false for every throwable.
     */
    fun withRetry(
        name: String,
        maxRetryCount: Int = 0,
        operations: List<OperationRef<E, *>>,
        onRetryBlock: (suspend (E) -> Unit)? = null,
        predicate: (Throwable) -> Boolean = { _ -> false }
    ) = RetryGroup(
        operations.toMutableList(),
        ContextKey(name),
        maxRetryCount,
        onRetryBlock,
        predicate
    ).also { allGroups.add(it) }

    /**
     * Builds exactly the same RetryGroup as withRetry from the same arguments.
     */
    fun withRepeat(
        name: String,
        maxRetryCount: Int = 0,
        operations: List<OperationRef<E, *>>,
        onRetryBlock: (suspend (E) -> Unit)? = null,
        predicate: (Throwable) -> Boolean = { _ -> false }
    ) = RetryGroup(
        operations.toMutableList(),
        ContextKey(name),
        maxRetryCount,
        onRetryBlock,
        predicate
    ).also { allGroups.add(it) }
}
