/*
 * Adds scope helpers that branch either on a block's null result or on a predicate, returning the
 * chosen block's value.
 */
package it.evviria.utils

inline fun <T, R> T.let(block: (T) -> R, blockNull: () -> R): R = block(this) ?: blockNull()

inline fun <T, R> T.ifLet(
	condition: (T) -> Boolean,
	right: (T) -> R,
	noinline wrong: ((T) -> R)? = null
): R? {
	return if (condition(this)) right(this) else wrong?.invoke(this)
}

inline fun <T, R> T.otherwise(block: () -> R): R = block()
