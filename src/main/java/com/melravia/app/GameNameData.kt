/*
 * Loads the name catalog once from six bundled asset files and caches it for the life of the
 * process. load uses double-checked locking: a lock-free read of the volatile field, then a second
 * check under synchronized, so only one thread parses the assets. Any exception while opening or
 * parsing yields GameNameCatalog.EMPTY. That result is cached as well, so a failed load is not
 * retried. The parser is given a text-matching function that, on Android Q and later, folds
 * Traditional Han characters to Simplified.
 */
package com.melravia.app

import android.content.Context
import android.icu.text.Transliterator
import android.os.Build
import android.util.Log

internal object GameNameData {
    @Volatile
    private var cached: GameNameCatalog? = null

    fun load(context: Context): GameNameCatalog {
        // Fast path without the lock; @Volatile makes a catalog published by another thread
        // visible here.
        cached?.let { return it }
        synchronized(this) {
            // Check again after taking the lock, because another thread may have finished loading
            // while this one waited.
            cached?.let { return it }
            val loaded = runCatching {
                // The nested use blocks close every reader opened so far, even when a later open
                // or the parse throws.
                context.assets.open("database/game_names.tsv").bufferedReader().use { reader ->
                    context.assets.open("database/gba_cover_aliases.tsv").bufferedReader().use { aliases ->
                        context.assets.open("database/gba_crc_catalog.tsv").bufferedReader().use { catalog ->
                            context.assets.open("database/game_work_locales.tsv").bufferedReader().use { locales ->
                                context.assets.open("database/game_import_names.tsv").bufferedReader().use { importNames ->
                                    context.assets.open("database/game_import_annotations.txt").bufferedReader().use { annotations ->
                                        GameNameCatalog.parse(
                                            names = reader,
                                            aliases = aliases,
                                            referenceCatalog = catalog,
                                            reviewedWorkLocales = locales,
                                            matchingText = matchingNormalizer(),
                                            importNames = ReviewedImportNames.parse(
                                                reader = importNames,
                                                annotationReader = annotations,
                                            ),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }.getOrElse {
                // A missing or corrupt catalog falls back to the empty catalog
                // instead of failing the caller.
                Log.e(TAG, "Reviewed name catalog unavailable", it)
                GameNameCatalog.EMPTY
            }
            // The empty fallback is stored too, so later calls return it without reading the
            // assets again.
            cached = loaded
            return loaded
        }
    }

    /**
     * android.icu.text.Transliterator exists only from API 29 (Q), so older releases get the
     * identity function.
     */
    private fun matchingNormalizer(): (String) -> String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Fold Traditional Chinese to Simplified when the ICU transliterator
            // is available; otherwise names are compared unchanged.
            runCatching { hanNormalizer() }.getOrDefault { it }
        } else {
            { it }
        }

    private fun hanNormalizer(): (String) -> String {
        // One transliterator is created per normalizer and shared by every call of the returned
        // lambda.
        val transliterator = Transliterator.getInstance("Traditional-Simplified")
        // Only strings with a character from U+3400 to U+9FFF are transliterated. That range
        // covers CJK Extension A and the CJK Unified Ideographs.
        return { value ->
            if (value.any { it >= '\u3400' && it < '\ua000' }) {
                // Serialize use of the shared transliterator instance.
                synchronized(transliterator!!) { transliterator.transliterate(value) }
            } else {
                // Strings with no character in that range, such as plain ASCII titles, skip the
                // lock and are returned unchanged.
                value
            }
        }
    }

    private const val TAG = "MelraViaNames"
}
