/*
 * Shared mutable store passed through operation runs: typed data values plus a record of every
 * attempt, kept both per key and in one chronological list. registerAttempt must happen before any
 * getLast lookup, otherwise those lookups throw NoAttempt. The maps and list are plain mutable
 * collections with no locking, so every run that shares one context writes to the same state.
 */
package com.veltanix.sdk.product.operations

/**
 * Runtime context for operation execution.
 *
 * Provides:
 * - Data storage via [ContextKey]-typed maps
 * - Attempt history via [results] and [chronologyAttempts]
 *
 * Access via [Operation.run] context parameter.
 */
class OperationsContext {

    /**
     * Key-value storage for operation data.
     */
    val data: MutableMap<ContextKey<*>, Any?> = mutableMapOf()

    /**
     * All attempts registered for each key.
     */
    val results: MutableMap<ContextKey<*>, MutableList<OperationAttempt<*>>> = mutableMapOf()

    /**
     * All attempts in chronological order.
     */
    val chronologyAttempts: MutableList<Pair<ContextKey<*>, OperationAttempt<*>>> = mutableListOf()

    // ================================
    // Data Access
    // ================================

    /**
     * Set data value for the given key.
     */
    fun <T> setData(key: ContextKey<T>, value: T) {
        // A null value is stored as a real entry, so hasKey reports true even though getData
        // returns null.
        data[key] = value
    }

    /**
     * Check if key exists in data storage.
     */
    fun hasKey(key: ContextKey<*>): Boolean = data.containsKey(key)

    /**
     * Get data value for the given key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: ContextKey<T>): T? = data[key] as? T

    // ================================
    // Result Access
    // ================================

    /**
     * Key for the most recently registered attempt.
     */
    private var lastAttemptsKey: ContextKey<*>? = null

    /**
     * Register attempt for the given key.
     */
    fun <T> registerAttempt(key: ContextKey<T>, result: OperationAttempt<*>) {
        // Attempts are appended, never replaced, so retries under the same key build a history
        // whose last element is what getLastAttemptForKey returns.
        results.getOrPut(key) { mutableListOf() }.add(result)
        // The pair list keeps cross-key order; registering A, B, A gives three entries here while
        // results groups A's two.
        chronologyAttempts += (key to result)
        // Remembered so the key-less getLast variants resolve to this key; before any registration
        // they throw NoAttempt with a null key.
        lastAttemptsKey = key
    }

    /**
     * Check if any attempts exist for the given key.
     */
    fun <T> hasAttemptsForKey(key: ContextKey<T>): Boolean = results.containsKey(key)

    /**
     * Get last attempt for the given key.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getLastAttemptForKey(key: ContextKey<T>): OperationAttempt<T> =
        results[key]?.lastOrNull() as? OperationAttempt<T> ?: throw OperationError.NoAttempt(key)

    /**
     * Get last result for the given key.
     */
    fun <T> getLastResult(key: ContextKey<T>): Result<T> = getLastAttemptForKey(key).result

    /**
     * Get last result value for the given key.
     */
    fun <T> getLastResultValue(key: ContextKey<T>): T = getLastResult(key).getOrThrow()

    /**
     * Get the most recently registered attempt.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getLastAttempt(): OperationAttempt<T> =
        getLastAttemptForKey(lastAttemptsKey as? ContextKey<T> ?: throw OperationError.NoAttempt(null))

    /**
     * Get last registered result.
     */
    fun <T> getLastResult(): Result<T> = getLastAttempt<T>().result

    /**
     * Get last registered result value.
     */
    fun <T> getLastResultValue(): T = getLastResult<T>().getOrThrow()
}
