/*
 * Derives byte caps from JVM heap figures and tracks a memory budget for one operation. limit and
 * readLimit turn maximum, allocated and free heap into a cap, and the current variants feed them
 * live Runtime readings. Budget keeps the retained bytes and the largest block seen, and fails
 * with SaveManagementTransferLimits.exceeded() as its message.
 */
package com.melravia.app

object SaveManagementApplyMemory {
    private const val MAX_BATCH_BYTES = 64L * 1024 * 1024

    fun limit(maximumHeap: Long, allocated: Long, free: Long): Long {
        val maximum = maximumHeap.coerceAtLeast(0)
        val used = (allocated - free).coerceAtLeast(0)
        val available = (maximum - used).coerceAtLeast(0)
        // Example: a 512 MiB maximum with 200 MiB allocated and 50 MiB free gives used 150 and
        // available 362, so the cap is min(64, 128, 181), which is 64 MiB. Negative inputs clamp
        // to 0, so the result is never negative.
        return minOf(MAX_BATCH_BYTES, maximum / 4, available / 2)
    }

    fun currentLimit(): Long {
        val runtime = Runtime.getRuntime()
        return limit(runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory())
    }

    fun readLimit(maximumHeap: Long, allocated: Long, free: Long): Long {
        val maximum = maximumHeap.coerceAtLeast(0)
        val used = (allocated - free).coerceAtLeast(0)
        val available = (maximum - used).coerceAtLeast(0)
        return minOf(maximum / 8, available / 4)
    }

    fun currentReadLimit(): Long {
        val runtime = Runtime.getRuntime()
        return readLimit(runtime.maxMemory(), runtime.totalMemory(), runtime.freeMemory())
    }

    class Budget(private val maximum: Long) {
        init {
            require(maximum >= 0)
        }

        private var retained = 0L
        private var largest = 0L

        // The largest single block must fit four times into what is left after retaining.
        fun add(bytes: Long) {
            require(bytes >= 0 && bytes <= maximum - retained) { SaveManagementTransferLimits.exceeded() }
            val total = retained + bytes
            val peak = maxOf(largest, bytes)
            require(peak <= (maximum - total) / 4) { SaveManagementTransferLimits.exceeded() }
            retained = total
            largest = peak
        }

        fun temporary(bytes: Long) {
            require(
                bytes >= 0 &&
                    maxOf(largest, bytes) <= (maximum - retained) / 4,
            ) { SaveManagementTransferLimits.exceeded() }
            // temporary never grows retained, but the raised largest value still constrains every
            // later add.
            largest = maxOf(largest, bytes)
        }
    }
}
