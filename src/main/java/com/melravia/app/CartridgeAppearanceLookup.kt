/*
 * Wraps a CartridgeAppearanceStore as a function that returns store.get for a key.
 */
package com.melravia.app

private class CartridgeAppearanceLookup(
    private val store: CartridgeAppearanceStore,
) : (String) -> CartridgeAppearance {
    override fun invoke(key: String): CartridgeAppearance = store.get(key)
}
