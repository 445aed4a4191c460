/*
 * Runs a Story as one nested operation on the transformed executor, passing it the progress stored
 * under Story.nestedProgressKey.
 */
package com.veltanix.sdk.product.operations

open class NestedStoryOperation<E, T, O>(
    key: ContextKey<O>,
    val story: Story<T, O>,
    transformer: suspend (E) -> T
) : NestedOperation<E, T, O>(
    key = key,
    transformer = transformer,
    executeBlock = { context ->
        val progress = context.getData(Story.nestedProgressKey())
        story.run(this, progress, context)
    }
) {

    // The weight comes from the nested story.
    override fun weight(): Int = story.weight()

}
