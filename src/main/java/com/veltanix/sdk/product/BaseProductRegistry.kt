/*
 * Keeps a list of products and a list of listeners, and leaves start and stop to subclasses, which
 * add products and call the protected remove and notify helpers. scheduleRemoval delays a removal.
 * It launches a coroutine on the registry's own scope that waits until the product's
 * canReleaseFlow turns true or the delay runs out, then removes and announces the product.
 * pendingJobs holds one such job per product, so rescheduling or cancelling replaces or stops that
 * job.
 */
package com.veltanix.sdk.product

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

abstract class BaseProductRegistry<P: Product>(
    private val removeScheduleDuration: Duration = 10.toDuration(DurationUnit.SECONDS),
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
): ProductRegistry<P> {

    protected val isStarted = AtomicBoolean(false)
    /**
     * A plain list guarded by locking on itself, both here and in subclasses. products() returns a
     * copy, so callers never see later changes.
     */
    protected val products = mutableListOf<P>()
    /**
     * Copy-on-write, so each notify loop iterates a snapshot and a listener may add or remove
     * listeners during a callback. addIfAbsent keeps each listener only once.
     */
    protected val listeners = CopyOnWriteArrayList<ProductRegistry.Listener<in P>>()
    /**
     * Keyed by product equality, so two equal products share one pending job.
     */
    protected val pendingJobs = ConcurrentHashMap<P, Job>()
    protected val scope = CoroutineScope(dispatcher)

    override fun products(): List<P> = synchronized(products) {
        products.toList()
    }

    override fun addListener(listener: ProductRegistry.Listener<in P>) {
        listeners.addIfAbsent(listener)
    }

    override fun removeListener(listener: ProductRegistry.Listener<in P>) {
        listeners -= listener
    }

    abstract fun start()

    abstract fun stop()

    /**
     * Notifies only if the product was in the list, so a second removal of the same product fires
     * no callback.
     */
    protected fun removeProduct(product: P) {
        val removed = synchronized(products) {
            products.remove(product)
        }
        if (removed) {
            notifyProductRemoved(product)
        }
    }

    /**
     * The listener loop is outermost: with listeners A and B and products x and y, the calls run
     * A(x), A(y), B(x), B(y).
     */
    protected fun notifyProductsRemoved(removedProducts: List<P>) {
        if (removedProducts.isEmpty()) {
            return
        }
        listeners.forEach { l ->
            removedProducts.forEach { p ->
                l.onProductRemoved(p)
            }
        }
    }

    protected fun notifyProductRemoved(removedProduct: P) {
        listeners.forEach { l ->
            l.onProductRemoved(removedProduct)
        }
    }

    protected fun notifyProductAdded(addedProduct: P) {
        listeners.forEach { l ->
            l.onProductAdded(addedProduct)
        }
    }

    protected fun scheduleRemoval(product: P) {
        // A zero delay turns off scheduled removal, and the product stays until it is removed some
        // other way.
        if (removeScheduleDuration == Duration.ZERO) {
            return
        }
        // Cancelling any earlier job restarts the delay from now.
        pendingJobs.remove(product)?.cancel()

        // Waits until the product can be released or the delay runs out, then removes it. The job
        // starts only once stored, so its own cleanup always finds it in pendingJobs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            withTimeoutOrNull(removeScheduleDuration) {
                product.canReleaseFlow.first { it }
            }

            // Skips the removal if this job was cancelled while it waited.
            coroutineContext.ensureActive()

            try {
                removeProduct(product)
            } finally {
                pendingJobs.remove(product)
            }
        }

        pendingJobs[product] = job
        job.start()
    }

    protected fun cancelScheduledRemoval(product: P) {
        pendingJobs.remove(product)?.cancel()
    }

    protected fun cancelAllScheduledRemoval() {
        pendingJobs.values.onEach { j ->
            j.cancel()
        }
        pendingJobs.clear()
    }

}
