/*
 * Chooses what follows a step: Next, JumpTo an index with an optional beforeJump callback, or Stop
 * with a failure.
 */
package com.veltanix.sdk.product.operations

sealed class FlowAction<out T> {

    data object Next : FlowAction<Nothing>()

    data class JumpTo<T>(val index: Int, val beforeJump: (suspend (T) -> Unit)? = null) :
        FlowAction<T>()

    data class Stop(val failure: Throwable) : FlowAction<Nothing>()
}
