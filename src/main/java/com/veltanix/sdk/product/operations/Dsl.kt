/*
 * Builds a named Story by running the block against a fresh StoryBuilder.
 */
package com.veltanix.sdk.product.operations

fun <T, R> storyBuilder(name: String, block: StoryBuilder<T, R>.() -> Unit): Story<T, R> {
    val builder = StoryBuilder<T, R>()
    builder.block()
    return builder.build(name = name)
}
