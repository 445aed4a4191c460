/*
 * Lists the events a running story sends to its progress handler: the start with its operation
 * count, each operation's start, retry, end or failure with its attempt, fractional progress, and
 * the final context.
 */
package com.veltanix.sdk.product.operations

sealed class StoryProgress {
    data class WillStart(val totalOperationCount: Int) : StoryProgress()
    data class WillStartOperation(val operation: Operation<*, *>) : StoryProgress()
    data class WillRetryOperation(val operation: Operation<*, *>) : StoryProgress()
    data class DidEndOperation(val operation: Operation<*, *>, val result: OperationAttempt<*>) : StoryProgress()
    data class DidFailOperation(val operation: Operation<*, *>, val result: OperationAttempt<*>) : StoryProgress()
    data class DidEnd(val context: OperationsContext) : StoryProgress()
    data class ProgressUpdate(val progress: Float) : StoryProgress()
}
