/*
 * Option definition reported by the core, whose constructor rejects unsafe keys or values, empty,
 * oversized or duplicate value lists, and defaults or current values missing from the list.
 */
package com.melravia.app

data class CoreOptionRawDefinition(
    val key: String,
    val coreLabel: String,
    val values: List<String>,
    val defaultValue: String,
    val currentValue: String,
) {
    init {
        require(CoreOptionPolicy.isSafeKey(key))
        require(coreLabel.length <= 256)
        require(values.isNotEmpty() && values.size <= 64)
        require(values.distinct().size == values.size)
        require(values.all(CoreOptionPolicy::isSafeValue))
        require(defaultValue in values)
        require(currentValue in values)
    }
}
