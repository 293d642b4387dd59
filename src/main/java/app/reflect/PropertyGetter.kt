/*
 * Declares a property member readable as a no-argument function through get().
 */
package app.reflect

import app.functions.NoArgFunction

interface PropertyGetter<V>: PropertyMember<V>, NoArgFunction<V> {

    fun get(): V
}
