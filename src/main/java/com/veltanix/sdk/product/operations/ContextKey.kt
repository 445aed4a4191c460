/*
 * Typed key for the data and attempts kept in an OperationsContext. Keys compare by identity, so
 * two keys made with the same name are different keys.
 */
package com.veltanix.sdk.product.operations

class ContextKey<T>(val name: String)
