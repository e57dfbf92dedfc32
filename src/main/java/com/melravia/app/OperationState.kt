/*
 * Models an operation as running, succeeded with a value, or failed; covariant `out T` with
 * Nothing lets Running and Failed stand in for any OperationState<T>.
 */
package com.melravia.app

sealed interface OperationState<out T> {
    val operationId: String
    data class Running(
        override val operationId: String,
        val phase: String,
        val progress: Float? = null,
        val cancellable: Boolean = false,
    ) : OperationState<Nothing> {
        init {
            require(operationId.isNotBlank())
            require(phase.isNotBlank())
            // Progress may be null; otherwise 0.5 passes and 1.5 throws at construction.
            require(progress == null || progress in 0f..1f)
        }
    }

    data class Succeeded<T>(
        override val operationId: String,
        val value: T,
    ) : OperationState<T>

    data class Failed(
        override val operationId: String,
        val failure: AppFailure,
    ) : OperationState<Nothing>
}
