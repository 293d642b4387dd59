/*
 * Lazily applies transformer to each source element as next is called, and hasNext never invokes
 * it.
 */
package app.util.sequences

internal class MapSequence<T, R>(
    private val sequence: Sequence<T>,
    private val transformer: (T) -> R
) : Sequence<R> {
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        override fun next() = transformer(iterator.next())
        override fun hasNext() = iterator.hasNext()
    }
}
