/*
 * Runs an editor over copies of the story's refs and groups, then writes both back and returns the
 * same story.
 */
package com.veltanix.sdk.product.operations

fun <T, R> Story<T, R>.edit(editorBlock: StoryEditor<T>.() -> Unit): Story<T, R> {
    StoryEditor<T>(operationRefs.toMutableList(), allGroups.toMutableList()).apply(editorBlock).also {
        this.operationRefs = it.operations()
        this.allGroups = it.allGroups()
    }
    return this
}
