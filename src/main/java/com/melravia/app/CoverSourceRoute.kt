/*
 * Describes one cover source endpoint, and construction fails on blank ids, a negative priority or
 * a non-https base URL.
 */
package com.melravia.app

data class CoverSourceRoute(
    val sourceId: String,
    val endpointId: String,
    val label: String,
    val priority: Int,
    val baseUrl: String,
) {
    init {
        require(sourceId.isNotBlank())
        require(endpointId.isNotBlank())
        require(priority >= 0)
        require(baseUrl.startsWith("https://"))
    }
}
