/*
 * Pairs a provider with a resource key, rejecting blank values at construction.
 */
package com.melravia.app

data class CoverResourceLocator(val provider: String, val resourceKey: String) {
    init {
        require(provider.isNotBlank())
        require(resourceKey.isNotBlank())
    }
}
