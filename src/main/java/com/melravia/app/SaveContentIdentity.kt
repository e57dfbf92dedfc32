/*
 * Derives a digest of save content and decides whether two entries hold the same save: same game,
 * app flag and kind, an equal non-blank identity, and for app entries the same core and compatible
 * builds.
 */
package com.melravia.app

internal object SaveContentIdentity {

    // Compare canonical bytes, not formats or names.
    fun of(bytes: ByteArray): String =
        runCatching { GbaSaveImage.portable(bytes) }.getOrDefault(bytes).let(SaveManagementJournal.Companion::digest)

    fun same(a: SaveManagementModel.Entry, b: SaveManagementModel.Entry): Boolean =
        a.game == b.game &&
            a.app == b.app &&
            a.kind == b.kind &&
            (a.contentIdentity.ifBlank { a.content }).let { identity ->
                identity.isNotBlank() && identity == b.contentIdentity.ifBlank { b.content }
            } &&
            (!a.app ||
                (a.coreId == b.coreId &&
                    when (val left = a.state?.coreBuild) {
                        // A null build on the left matches only a null build on the right.
                        null -> left == b.state?.coreBuild
                        else -> b.state?.coreBuild?.let(left::isStateCompatibleWith) == true
                    }))
}
