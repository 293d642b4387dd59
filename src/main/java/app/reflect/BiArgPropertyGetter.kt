package app.reflect

import app.functions.TwoArgFunction

/**
 * A property read with two arguments, A and B, and also callable as a two-argument function.
 */
interface BiArgPropertyGetter<in A, in B, out C> : PropertyMember<C>, TwoArgFunction<A, B, C> {
    /**
     * Returns the accessor of this property.
     */
    val accessor: Accessor<A, B, C>

    /**
     * Allows calling this property as a function of two arguments.
     */
    fun get(first: A, second: B): C

    /**
     * An accessor function of this property that takes two arguments.
     */
    interface Accessor<in A, in B, out C> : FunctionFlags<C>, TwoArgFunction<A, B, C>
}
