package com.melravia.app

import java.util.Properties

/** Shared contract for explicit save/export timestamps kept in metadata properties. */
object SaveTimeMetadata {
    const val VALUE_KEY = "displayTime"
    const val ORIGIN_KEY = "displayTimeOrigin"
    const val CONTENT_KEY = "displayTimeContent"
    const val SOURCE_KEY = "displaySource"

    /**
     * Control characters are removed before trimming, and the result is capped at 512 characters.
     */
    fun cleanSource(value: String): String = value
        .filterNot(Char::isISOControl)
        .trim().take(512)

    /**
     * A null, empty or unrecognised name maps to UNKNOWN instead of throwing.
     */
    fun parse(value: String?): Origin = runCatching { Origin.valueOf(value.orEmpty()) }.getOrDefault(Origin.UNKNOWN)

    data class Stamp(val value: Long, val origin: Origin)

    /** A positive file time is marked as coming from the file, not from the save content. */
    fun file(value: Long): Stamp =
        Stamp(value.coerceAtLeast(0L), if (value > 0L) Origin.FILE else Origin.UNKNOWN)

    /** A missing or non-positive timestamp becomes `0` with an unknown origin. */
    fun saved(value: Long?): Stamp =
        Stamp(value?.coerceAtLeast(0L) ?: 0L, if (value != null && value > 0L) Origin.CONTENT else Origin.UNKNOWN)

    /** Creates complete sidecar fields; `0` means unknown. */
    fun fields(entry: SaveManagementModel.Entry): Properties {
        val metadata = Properties()
        metadata.setProperty(ORIGIN_KEY, entry.timeOrigin.name)
        metadata.setProperty(VALUE_KEY, entry.time.coerceAtLeast(0L).toString())
        metadata.setProperty(CONTENT_KEY, entry.content)
        metadata.setProperty(SOURCE_KEY, cleanSource(entry.originLocation))
        return metadata
    }

    /** A recorded origin is kept only when its content and time match the archive entry. */
    fun archiveOrigin(properties: Properties, verifiedSnapshot: Boolean, time: Long): Origin {
        if (time <= 0L) return Origin.UNKNOWN
        if (properties.containsKey(ORIGIN_KEY)) {
            // Compares against the archive's own content property. If both are absent, both are
            // null and count as matching.
            val verifiedContent = properties.getProperty(CONTENT_KEY) == properties.getProperty("content")
            // The value must parse and equal the archive time exactly, or the origin is dropped.
            val verifiedTime = properties.getProperty(VALUE_KEY)?.toLongOrNull() == time
            return if (verifiedContent && verifiedTime) parse(properties.getProperty(ORIGIN_KEY)) else Origin.UNKNOWN
        }
        return if (verifiedSnapshot) Origin.CONTENT else Origin.UNKNOWN
    }

    /** Assigns a recorded origin only when it belongs to the current content. */
    fun current(content: String, verifiedSavedAt: Long?, metadata: Properties?): Stamp {
        if (metadata == null) return saved(verifiedSavedAt)
        if (metadata.containsKey(ORIGIN_KEY)) {
            val metadataContent = metadata.getProperty(CONTENT_KEY, "")
            // Metadata for other content defers to the verified save time. Empty recorded content
            // falls through to an UNKNOWN origin below.
            if (metadataContent.isNotEmpty() && metadataContent != content) return saved(verifiedSavedAt)
            if (metadataContent == content) {
                // A negative or unparsable value is ignored. A value of 0 keeps the stamp but with
                // an UNKNOWN origin.
                val value = metadata.getProperty(VALUE_KEY)?.toLongOrNull()?.takeIf { it >= 0L }
                if (value != null) return Stamp(
                    value,
                    if (value > 0L) parse(metadata.getProperty(ORIGIN_KEY)) else Origin.UNKNOWN,
                )
            }
        }
        // The verified time is kept, but with no matching recorded origin it stays UNKNOWN.
        return Stamp(verifiedSavedAt?.coerceAtLeast(0L) ?: 0L, Origin.UNKNOWN)
    }

    /** Creates an explicit unknown baseline only when no origin has ever been recorded. */
    fun legacyBaseline(metadata: Properties, content: String, time: Long?): Properties? {
        // Any recorded origin, even UNKNOWN, blocks a new baseline, so existing fields are never
        // replaced.
        if (metadata.containsKey(ORIGIN_KEY)) return null
        return Properties().apply {
            // Existing entries are copied first so the three fields set below override them.
            putAll(metadata)
            setProperty(ORIGIN_KEY, Origin.UNKNOWN.name)
            setProperty(VALUE_KEY, (time?.coerceAtLeast(0L) ?: 0L).toString())
            setProperty(CONTENT_KEY, content)
        }
    }

    enum class Origin { UNKNOWN, CONTENT, FILE }
}
