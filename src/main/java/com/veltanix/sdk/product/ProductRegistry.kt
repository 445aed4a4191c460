/*
 * Read access to the current product list, plus add and remove callbacks for listeners.
 */
package com.veltanix.sdk.product

interface ProductRegistry<P: Product> {
    fun products(): List<P>
    fun addListener(listener: Listener<in P>)
    fun removeListener(listener: Listener<in P>)

    interface Listener<P: Product> {
        fun onProductAdded(product: P)
        fun onProductRemoved(product: P)
    }
}
