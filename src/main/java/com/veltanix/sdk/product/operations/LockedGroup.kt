package com.veltanix.sdk.product.operations

/**
 * A group locked within an operation.
 *
 * Stores the group, its start and stop indices, and how many times it is used.
 *
 * @param group the group object
 * @param startIndex the index where the group starts
 * @param stopIndex the index where the group stops
 * @param useCount the number of times the group is used
 */
class LockedGroup<T>(
    val group: StoryGroup<T>,
    val startIndex: Int,
    val stopIndex: Int,
    var useCount: Int
)
