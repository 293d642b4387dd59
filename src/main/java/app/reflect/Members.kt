/*
 * Shorter names for Kotlin reflection's property and callable member types.
 */
package app.reflect

typealias PropertyMember<V> = kotlin.reflect.KProperty<V>

typealias CallableMember<R> = kotlin.reflect.KCallable<R>
