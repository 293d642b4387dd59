/*
 * A type that can return its elements as a sequence after skipping n.
 */
package app.util.sequences

interface DroppingSequence<T> {
    fun drop(n: Int): Sequence<T>
}
