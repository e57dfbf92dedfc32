/*
 * Records failed automatic cover fetches in SharedPreferences, one JSON entry per game identity,
 * keyed by the SHA-256 hex of the identity content key. recordFailure builds the record through
 * CoverRetryPolicy, stores it, then prunes storage to the newest MAX_RECORDS entries.
 * canAutoAttempt and currentFailure read the stored record back. A game without a databaseTitle is
 * never auto-attempted and has no current failure. The public methods are synchronized on the
 * store, so within one instance a read, write or prune cannot interleave with another.
 */
package com.melravia.app

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

class CoverAttemptStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences("cover-attempts", Context.MODE_PRIVATE)

    @Synchronized
    fun canAutoAttempt(
        game: GameEntry,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val title = game.databaseTitle ?: return false
        val identityKey = GameIdentity.from(game).contentKey
        return CoverRetryPolicy.canAutoAttempt(
            record = read(identityKey),
            identityKey = identityKey,
            canonicalTitle = title,
            catalogVersion = game.identityCatalogVersion,
            now = now,
        )
    }

    @Synchronized
    fun currentFailure(game: GameEntry): CoverFailureRecord? {
        val title = game.databaseTitle ?: return null
        val identityKey = GameIdentity.from(game).contentKey
        // A record written for another title or catalog version is ignored but not deleted, so
        // changing the catalog version hides an earlier failure.
        return read(identityKey)?.takeIf { record ->
            record.identityKey == identityKey &&
                record.canonicalTitle == title &&
                record.catalogVersion == game.identityCatalogVersion
        }
    }

    @Synchronized
    fun recordFailure(
        game: GameEntry,
        error: Throwable,
        now: Long = System.currentTimeMillis(),
    ) {
        val failure = CoverRetryPolicy.failureRecord(game, error, now)
        preferences.edit().putString(
            storageKey(failure.identityKey),
            JSONObject().apply {
                put("identityKey", failure.identityKey)
                put("canonicalTitle", failure.canonicalTitle)
                // A null version is stored as an empty string, and read turns any blank version
                // back into null.
                put("catalogVersion", failure.catalogVersion ?: "")
                put("kind", failure.kind.name)
                put("attemptedAt", failure.attemptedAt)
                put("retryAt", failure.retryAt)
                put("summary", failure.summary)
            }.toString(),
        ).apply()
        // apply updates the in-memory map at once, so prune already sees the record just written.
        prune()
    }

    @Synchronized
    fun clear(game: GameEntry) {
        // The key is removed whether or not the game has a databaseTitle.
        preferences.edit().remove(storageKey(GameIdentity.from(game).contentKey)).apply()
    }

    // Unparseable entries are dropped from storage and treated as absent.
    private fun read(identityKey: String): CoverFailureRecord? {
        val raw = preferences.getString(storageKey(identityKey), null) ?: return null
        // A missing field, malformed JSON or an unknown kind name throws here, which sends control
        // to the getOrElse branch below; the summary is cut to 160 characters.
        val parsed = runCatching {
            val item = JSONObject(raw)
            CoverFailureRecord(
                identityKey = item.getString("identityKey"),
                canonicalTitle = item.getString("canonicalTitle"),
                catalogVersion = item.optString("catalogVersion").ifBlank { null },
                kind = CoverFailureKind.valueOf(item.getString("kind")),
                attemptedAt = item.getLong("attemptedAt"),
                retryAt = item.getLong("retryAt"),
                summary = item.optString("summary").take(160),
            )
        }
        return parsed.getOrElse {
            preferences.edit().remove(storageKey(identityKey)).apply()
            null
        }
    }

    private fun storageKey(identityKey: String): String {
        // Hashing gives a fixed 64-character hex key whatever characters the identity key
        // contains, so every stored key is "failure." plus 64 hex digits.
        val digest = MessageDigest
            .getInstance("SHA-256")
            .digest(identityKey.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }
        return "failure.$digest"
    }

    // Keeps only the most recent MAX_RECORDS failures by attempt time.
    private fun prune() {
        val records = preferences.all.entries
            .filter { it.key.startsWith("failure.") && it.value is String }
            .mapNotNull { entry ->
                runCatching {
                    // Entries that fail to parse are skipped by mapNotNull and so are never
                    // pruned, and a missing attemptedAt reads as 0, so such a record sorts last
                    // and is dropped first.
                    entry.key to JSONObject(entry.value as String).optLong("attemptedAt")
                }.getOrNull()
            }
            .sortedByDescending { it.second }
        if (records.size <= MAX_RECORDS) return
        val editor = preferences.edit()
        // For example, with 258 records the sort is newest first, so the two oldest are removed.
        records.drop(MAX_RECORDS).forEach { editor.remove(it.first) }
        editor.apply()
    }

    private companion object {
        const val MAX_RECORDS = 256
    }
}
