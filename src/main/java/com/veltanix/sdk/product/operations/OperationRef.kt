/*
 * Lets decorators be chained fluently on one mutable reference: each builder passes the held
 * operation to the same-named top-level function, stores the returned wrapper and returns this.
 * key, execute, run and weight forward to whatever is held at call time.
 */
package com.veltanix.sdk.product.operations

/**
 * Constructor should not check gate condition.
 */
class OperationRef<E, O>(var operation: Operation<E, O>) : Operation<E, O> {
    /**
     * Read on every access, so an updateKey call changes the key reported afterwards.
     */
    override val key: ContextKey<O> get() = operation.key
    /**
     * execute and run are both forwarded, so a run override on the held operation (a gate, after,
     * afterSuccess or successOrDefault) takes effect when the reference itself is run.
     */
    override suspend fun execute(executor: E, context: OperationsContext): Result<O> {
        return operation.execute(executor, context)
    }

    override suspend fun run(executor: E, context: OperationsContext): OperationAttempt<O> =
        operation.run(executor, context)

    override fun weight(): Int = operation.weight()

    fun before(block: suspend (E, OperationsContext) -> Unit): OperationRef<E, O> {
        // Each call wraps the current operation, so the last builder applied becomes the outermost
        // layer.
        operation = operation.before(block)
        return this
    }

    fun withGate(predicate: (E, OperationsContext) -> Boolean): OperationRef<E, O> {
        operation = operation.withGate(predicate)
        return this
    }

    fun after(block: suspend (E, OperationsContext, OperationAttempt<O>) -> Unit): OperationRef<E, O> {
        operation = operation.after(block)
        return this
    }

    fun afterSuccess(block: suspend (E, OperationsContext, OperationAttempt<O>, O) -> Unit): OperationRef<E, O> {
        operation = operation.afterSuccess(block)
        return this
    }

    fun verify(validator: (O) -> Boolean): OperationRef<E, O> {
        operation = operation.verify(validator)
        return this
    }

    fun updateName(newName: String): OperationRef<E, O> {
        operation = operation.updateName(newName)
        return this
    }

    fun updateKey(key: ContextKey<O>): OperationRef<E, O> {
        operation = operation.updateKey(key)
        return this
    }

    fun successOrDefault(value: O, predicate: (Throwable) -> Boolean = { true }): OperationRef<E, O> {
        operation = operation.successOrDefault(value, predicate)
        return this
    }

    fun successOrDefaultWithBlock(predicate: (Throwable) -> Boolean = { true }, default: (Throwable) -> O): OperationRef<E, O> {
        operation = operation.successOrDefaultWithBlock(predicate, default)
        return this
    }
}

/*
 * Decorators for Operation, each built with Kotlin interface delegation (`by this`), so it
 * overrides one member and forwards every other member to the wrapped operation. Some hook
 * `execute` (before, verify) and take `run` through that execute, others hook `run` (withGate,
 * after, afterSuccess, successOrDefault) or replace `key`. They chain, and the outermost wrapper's
 * override runs first. An override only affects calls made on the wrapper itself: delegation calls
 * the wrapped instance directly, so the wrapped operation's own internal calls do not pass back
 * through the wrapper, and a run hook wrapped inside before or verify is passed over.
 */
/** Wraps this operation in an [OperationRef], or returns it as is if it already is one. */
public fun <E, O> Operation<E, O>.asReference(): OperationRef<E, O> =
  if (this is OperationRef<E, O>) {
    // Returning the same instance means repeated calls never nest a second reference around it.
    this
  } else {
    OperationRef(this)
  }

/**
 * A [Decorator] that replaces [Operation.run] with a new function that runs the given [predicate] before running
 * the operation. If the [predicate] returns true, the operation's [Operation.run] will be called, otherwise an
 * [OperationAttempt.skipped] attempt is returned.
 */
internal fun <T, O> Operation<T, O>.withGate(
  predicate: (executor: T, context: OperationsContext) -> Boolean,
): Operation<T, O> =
  object : Operation<T, O> by this {
    // The predicate is checked on every run, and when it is false the wrapped run is never
    // invoked.
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      if (predicate(executor, context)) {
        this@withGate.run(executor, context)
      } else {
        OperationAttempt.skipped()
      }
  }

/** A [Decorator] that executes the given [block] before [Operation.execute] call. */
internal fun <T, O> Operation<T, O>.before(
  block: suspend (executor: T, context: OperationsContext) -> Unit,
): Operation<T, O> =
  object : Operation<T, O> by this {
    override suspend fun execute(executor: T, context: OperationsContext): Result<O> {
      // If block throws, the exception escapes directly instead of becoming a Result.failure, and
      // the wrapped execute is not reached.
      block(executor, context)
      return this@before.execute(executor, context)
    }

    // The interface's own run, which times this wrapper's execute, so the block also runs when the
    // operation is run rather than executed.
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      super<Operation>.run(executor, context)
  }

/** A [Decorator] that executes the [validator] after [Operation.execute]. */
internal fun <T, O> Operation<T, O>.verify(
  validator: (O) -> Boolean,
): Operation<T, O> =
  object : Operation<T, O> by this {
    // A failure passes through unchanged, and only a success reaches the validator.
    override suspend fun execute(executor: T, context: OperationsContext): Result<O> =
      this@verify.execute(executor, context).fold(
        onSuccess = {
          runCatching {
            if (!validator(it)) {
              // Here `this` is the decorator object, whose key is forwarded from the wrapped
              // operation unless another decorator replaced it.
              error("Verification failed for operation: ${this.key.name}")
            }
            it
          }
        },
        onFailure = { Result.failure(it) },
      )

    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      super<Operation>.run(executor, context)
  }

/** A [Decorator] that executes the given [block] after [Operation.run]. */
internal fun <T, O> Operation<T, O>.after(
  block: suspend (T, OperationsContext, OperationAttempt<O>) -> Unit,
): Operation<T, O> =
  object : Operation<T, O> by this {
    // The block sees every attempt, whether successful, failed or skipped, and the attempt is
    // returned unchanged.
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      this@after.run(executor, context).also { block.invoke(executor, context, it) }
  }

/** A [Decorator] that executes the given [block] after [Operation.run], with the operation's success value. */
internal fun <T, O> Operation<T, O>.afterSuccess(
  block: suspend (T, OperationsContext, OperationAttempt<O>, O) -> Unit,
): Operation<T, O> =
  object : Operation<T, O> by this {
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      this@afterSuccess.run(executor, context).also {
        // The block runs only for attempts that carry a value; a skipped attempt counts as a
        // success but passes through unchanged.
        if (it.result.isSuccess) {
          block.invoke(executor, context, it, it.result.getOrThrow())
        }
      }
  }

/**
 * A [Decorator] that updates the name of the [Operation] to the provided [newName].
 * The key is recreated with the new name.
 */
internal fun <T, O> Operation<T, O>.updateName(newName: String): Operation<T, O> =
  object : Operation<T, O> by this {
    // Built once per wrapper, so every read of key returns the same ContextKey instance.
    private val newKey = ContextKey<O>(newName)
    override val key: ContextKey<O> = newKey
  }

/**
 * A [Decorator] that updates the key of the [Operation].
 */
internal fun <T, O> Operation<T, O>.updateKey(newKey: ContextKey<O>): Operation<T, O> =
  object : Operation<T, O> by this {
    override val key: ContextKey<O> = newKey
  }

/** A [Decorator] that returns a default value on failure if the exception matches the [predicate]. */
internal fun <T, O> Operation<T, O>.successOrDefault(
  defaultValue: O,
  predicate: (Throwable) -> Boolean = { true },
): Operation<T, O> =
  object : Operation<T, O> by this {
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      this@successOrDefault.run(executor, context).let {
        // Only failures accepted by the predicate are replaced, and the original duration is kept,
        // so timing still reflects the real run.
        if (it.isFailure && predicate(it.result.exceptionOrNull()!!)) {
          OperationAttempt(it.duration, Result.success(defaultValue))
        } else {
          it
        }
      }
  }

/**
 * A [Decorator] that returns a default value on failure if the exception matches the [predicate].
 * The default value is constructed lazily by the provided [fallback].
 */
internal fun <T, O> Operation<T, O>.successOrDefaultWithBlock(
  predicate: (Throwable) -> Boolean = { true },
  fallback: (Throwable) -> O,
): Operation<T, O> =
  object : Operation<T, O> by this {
    override suspend fun run(executor: T, context: OperationsContext): OperationAttempt<O> =
      this@successOrDefaultWithBlock.run(executor, context).let {
        if (it.isFailure && predicate(it.result.exceptionOrNull()!!)) {
          // The fallback receives the same exception the predicate accepted, and if it throws,
          // that exception leaves run uncaught.
          val fallbackValue = fallback(it.result.exceptionOrNull()!!)
          OperationAttempt(it.duration, Result.success(fallbackValue))
        } else {
          it
        }
      }
  }
