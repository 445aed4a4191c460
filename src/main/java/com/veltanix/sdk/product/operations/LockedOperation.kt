/*
 * Pairs an operation reference with the locked groups that apply to it.
 */
package com.veltanix.sdk.product.operations

class LockedOperation<T>(
    val opRef: OperationRef<T, *>,
    /**
     * startIndex to stopIndex with count
     */
    val groups: List<LockedGroup<T>>
)
