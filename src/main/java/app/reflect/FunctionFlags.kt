package app.reflect

import app.core.FunctionType

/**
 * Modifier flags of a function declaration; isSuspend overrides the member of the same name from a
 * supertype.
 */
interface FunctionFlags<out R>: FunctionType<R>, CallableMember<R> {
    /**
     * Returns `true` if this function was declared `inline`.
     */
    val isInline: Boolean

    /**
     * Returns `true` if this function was declared `operator`.
     */
    val isOperator: Boolean

    /**
     * Returns `true` if this function was declared `infix`.
     */
    val isInfix: Boolean

    /**
     * Returns `true` if this function was declared `suspend`.
     */
    override val isSuspend: Boolean

    /**
     * Returns `true` if this function was declared `external`.
     */
    val isExternal: Boolean
}
