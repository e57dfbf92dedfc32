/*
 * Validates option keys and values against fixed limits, turns raw core definitions into
 * presentations the catalog can explain, and merges stored settings with session overrides into a
 * launch plan. Both present and launchPlan consult CoreOptionCatalog. launchPlan takes entries in
 * key order, so the MAX_OPTIONS cut picks the same entries every time.
 */
package com.melravia.app

internal object CoreOptionPolicy {
    const val MAX_KEY_LENGTH = 96
    const val MAX_VALUE_LENGTH = 128
    const val MAX_VALUES_PER_OPTION = 64
    const val MAX_OPTIONS = 128
    const val MAX_LABEL_LENGTH = 256
    private val safeKey = Regex("[A-Za-z0-9_.-]+")

    fun isSafeKey(value: String): Boolean =
        value.isNotBlank() && value.length <= MAX_KEY_LENGTH && safeKey.matches(value)

    /**
     * Rejects NUL, CR and LF so a value stays on one line; blank values or values over 128
     * characters also fail.
     */
    fun isSafeValue(value: String): Boolean =
        value.isNotBlank() && value.length <= MAX_VALUE_LENGTH && value.none { it == '\u0000' || it == '\n' || it == '\r' }

    fun present(coreId: String, raw: List<CoreOptionRawDefinition>): List<CoreOptionPresentation> {
        return raw.asSequence().take(MAX_OPTIONS).mapNotNull { definition ->
            val descriptor = CoreOptionCatalog.explanation(coreId, definition.key) ?: return@mapNotNull null
            // Values follow the catalog's label order, not the core's list, and values the core
            // does not offer are left out.
            val values = descriptor.valueLabels.entries
                .mapNotNull { (value, label) ->
                    if (value in definition.values) CoreOptionValuePresentation(value, label) else null
                }
            // An option is kept only if at least one value matches and its default is among them;
            // a current value outside them falls back to the default.
            if (values.isEmpty() || definition.defaultValue !in values.map { it.value }) return@mapNotNull null
            CoreOptionPresentation(
                key = definition.key,
                title = descriptor.title,
                description = descriptor.description,
                values = values,
                defaultValue = definition.defaultValue,
                currentValue = definition.currentValue.takeIf { definition.currentValue in values.map { it.value } }
                    ?: definition.defaultValue,
            )
        }.toList()
    }

    fun launchPlan(
        coreId: String,
        stored: Map<String, String>,
        sessionOverrides: Map<String, String>,
    ): CoreOptionLaunchPlan {
        val merged = LinkedHashMap<String, String>()
        var rejected = 0
        var sessionApplied = 0
        // Sorting before take makes the cap of 128 independent of map order; entries beyond the
        // cap are neither applied nor counted as rejected.
        stored.entries.sortedBy { it.key }.take(MAX_OPTIONS).forEach { (key, value) ->
            if (isSafeKey(key) && isSafeValue(value) && CoreOptionCatalog.acceptsStoredValue(coreId, key, value)) {
                merged[key] = value
            } else {
                rejected++
            }
        }
        // Read before the overrides run, so a stored key that an override later replaces still
        // counts here.
        val storedApplied = merged.size
        // Session overrides are applied on top of the stored values and may replace them.
        sessionOverrides.entries.sortedBy { it.key }.take(MAX_OPTIONS).forEach { (key, value) ->
            if (isSafeKey(key) && isSafeValue(value) && CoreOptionCatalog.acceptsStoredValue(coreId, key, value)) {
                merged[key] = value
                // Counts every accepted override, including ones that replace a stored value.
                sessionApplied++
            } else {
                rejected++
            }
        }
        return CoreOptionLaunchPlan(merged, storedApplied, sessionApplied, rejected)
    }

    /**
     * Only gpsp in LAN mode gets an override; every other pairing returns an empty map.
     */
    fun sessionOverrides(coreId: String, launchMode: LaunchMode): Map<String, String> =
        if (coreId == "gpsp" && launchMode == LaunchMode.LAN) mapOf("gpsp_serial" to "rfu") else emptyMap()
}
