/*
 * Marks the story DSL so nested builder lambdas cannot implicitly call outer builders.
 */
package com.veltanix.sdk.product.operations

@DslMarker
annotation class StoryDsl
