package com.melravia.app

/**
 * Recomputes render specs only when a different list instance is passed to [snapshot].
 */
internal class CartridgeRenderSpecCache<T>(
    private val renderSpec: (T) -> CartridgeRenderSpec,
) {
    private var source: List<T>? = null
    private var specs: List<CartridgeRenderSpec> = emptyList()

    fun snapshot(next: List<T>): List<CartridgeRenderSpec> {
        // This is an identity check, so changing the same list in place returns stale specs until
        // invalidate is called.
        if (source !== next) {
            specs = next.map(renderSpec)
            source = next
        }
        return specs
    }

    fun invalidate() {
        source = null
        specs = emptyList()
    }
}
