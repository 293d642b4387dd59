/*
 * Gives kotlin.Function, the base type of every function value, the shorter name FunctionType.
 */
package app.core

typealias FunctionType<R> = kotlin.Function<R>
