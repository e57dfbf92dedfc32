package com.melravia.app

/** Holds only the most recently offered value until it is taken. */
class CartridgeLatestSubmission<T : Any> {
    var pending: T? = null
        private set

    /**
     * A newer offer replaces one that has not been taken yet.
     */
    fun offer(value: T) { pending = value }

    /**
     * Returns null when nothing is pending, and always leaves it empty.
     */
    fun take(): T? = pending.also { pending = null }

    fun clear() { pending = null }
}
