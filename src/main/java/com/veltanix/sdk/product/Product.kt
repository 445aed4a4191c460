/*
 * Products report whether they may be released as a state flow, which by default is one shared
 * flow that always stays false.
 */
package com.veltanix.sdk.product

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

interface Product {

    val canReleaseFlow: StateFlow<Boolean>
        get() = NEVER_RELEASABLE

    companion object {
        val NEVER_RELEASABLE = MutableStateFlow(false).asStateFlow()
    }
}
