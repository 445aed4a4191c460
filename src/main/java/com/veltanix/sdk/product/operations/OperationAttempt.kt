/*
 * Holds one attempt's duration and Result; a failure carrying OperationError.Skipped counts as
 * success, not failure, in the derived flags.
 */
package com.veltanix.sdk.product.operations

import kotlin.time.Duration

/**
 * Represents a single execution attempt of an operation.
 */
data class OperationAttempt<O>(
    val duration: Duration,
    val result: Result<O>,
) {
    /**
     * Whether this attempt succeeded or was skipped.
     */
    val isSuccess: Boolean get() = result.isSuccess || isSkipped

    /**
     * Whether this attempt failed.
     */
    val isFailure: Boolean get() = result.isFailure && !isSkipped

    /**
     * Whether this attempt was skipped by a gate condition.
     */
    val isSkipped: Boolean get() = result.exceptionOrNull() is OperationError.Skipped

    companion object {
        /**
         * Zero duration because nothing ran; the failure result is only a marker that isSkipped
         * recognises.
         */
        fun <O> skipped() = OperationAttempt<O>(Duration.ZERO, Result.failure(OperationError.Skipped()))
    }
}
