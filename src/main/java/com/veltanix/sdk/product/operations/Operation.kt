/*
 * Describes work run against an executor and stored under a typed key; run times execute and turns
 * any thrown error except cancellation into a failed Result.
 */
package com.veltanix.sdk.product.operations

import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

interface Operation<E, O> {

    val key: ContextKey<O>

    /**
     * Execute the operation.
     */
    suspend fun execute(executor: E, context: OperationsContext): Result<O>

    /**
     * Run the operation.
     */
    suspend fun run(executor: E, context: OperationsContext): OperationAttempt<O> {
        val markStart = TimeSource.Monotonic.markNow()
        val result =
            try {
                execute(executor, context)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being recorded as a
                // failure.
                throw e
            } catch (e: Throwable) {
                Result.failure(OperationError.ExecuteFailure(key.name, e))
            }

        return OperationAttempt(markStart.elapsedNow(), result)
    }

    /**
     * Weight of this operation.
     */
    fun weight(): Int = 1
}
