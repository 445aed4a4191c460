/*
 * Sealed set of errors the operation framework produces: exhausted retries, wrapped execute
 * exceptions, missing attempt lookups and gate skips, each keeping the underlying cause where one
 * exists.
 */
package com.veltanix.sdk.product.operations

sealed class OperationError(message: String, cause: Throwable? = null) : Throwable(message, cause) {
    class NoMoreRetryLeft(retryCount: Int, error: Throwable) :
        OperationError("Still fail after $retryCount retries: $error", error)

    class ExecuteFailure(opName: String, cause: Throwable) :
        OperationError("Operation '$opName' execute() failed", cause)

    class NoAttempt(key: ContextKey<*>?) :
        OperationError("No attempt has been made yet" + (key?.let { " for key '${it.name}'" } ?: ""))

    class Skipped : OperationError("Operation was skipped by gate")
}
