/*
 * Short names for function types that take zero or two arguments.
 */
package app.functions

typealias NoArgFunction<R> = () -> R

typealias TwoArgFunction<A, B, R> = (A, B) -> R
