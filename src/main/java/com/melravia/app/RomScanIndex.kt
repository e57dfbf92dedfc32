/*
 * Persists verified scan results as one JSON array string under a single preference key, with one
 * entry per document URI. replaceTree and reconcile each run a load, modify and save sequence
 * inside LibraryStatePreferences.transaction, while entriesFor only reads under the instance lock.
 * load throws on unparsable data instead of returning an empty list, so a failed read aborts the
 * write and the stored records stay untouched.
 */
package com.melravia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 持久保存已校验的扫描结果。*/
class RomScanIndex(context: Context) {
  private val app = context.applicationContext
  private val prefs = LibraryStatePreferences(app, "rom-scan-index")

  @Synchronized
  fun entriesFor(treeUri: String): List<Entry> = load().filter { it.treeUri == treeUri }

  /** 在一次事务中替换整棵树的索引。*/
  fun replaceTree(treeUri: String, entries: List<Entry>) {
    LibraryStatePreferences.transaction(app) {
      // Entries of other trees are kept as they are; this tree's old entries are dropped in full
      // and replaced.
      val kept = load().filterNot { it.treeUri == treeUri }
      // If the new list repeats a document URI, distinctBy keeps the first occurrence, so [a1, b,
      // a2] is stored as [a1, b].
      save(kept + entries.distinctBy { it.documentUri })
    }
  }

  fun reconcile(library: GameLibrary) {
    LibraryStatePreferences.transaction(app) {
      val entries = load()
      // An entry survives only if its game still exists, the hashes match under RomReimportPolicy
      // and the library reports it AVAILABLE, or if its hash is excluded regardless of the game.
      val kept =
        entries.filter { entry ->
          val game = library.findById(entry.gameId)
          (game != null &&
            RomReimportPolicy.matches(game.sha256, entry.sha256) &&
            library.availability(game) == RomAvailability.AVAILABLE) ||
            library.isExcludedHash(entry.sha256)
        }
      // Data class list equality skips the write when nothing was dropped.
      if (kept != entries) save(kept)
    }
  }

  private fun load(): List<Entry> {
    // A missing key means no scan has been stored yet, so the result is empty rather than an
    // error.
    val raw = prefs.getString(KEY_ENTRIES, null) ?: return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        buildList {
          for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            add(
              Entry(
                treeUri = item.getString("treeUri"),
                documentUri = item.getString("documentUri"),
                displayName = item.getString("displayName"),
                size = item.optLong("size", 0L),
                lastModified = item.optLong("lastModified", 0L),
                sha256 = item.getString("sha256"),
                gameId = item.getString("gameId"),
              )
            )
          }
        }
      }
      .getOrElse { throw IllegalStateException("扫描索引损坏，原记录保留", it) }
  }

  private fun save(entries: List<Entry>) {
    val array = JSONArray()
    entries.forEach { entry ->
      array.put(
        JSONObject().apply {
          put("treeUri", entry.treeUri)
          put("documentUri", entry.documentUri)
          put("displayName", entry.displayName)
          put("size", entry.size)
          put("lastModified", entry.lastModified)
          put("sha256", entry.sha256)
          put("gameId", entry.gameId)
        }
      )
    }
    // apply commits in memory at once and writes to disk asynchronously.
    prefs.edit().putString(KEY_ENTRIES, array.toString()).apply()
  }

  data class Entry(
    val treeUri: String,
    val documentUri: String,
    val displayName: String,
    val size: Long,
    val lastModified: Long,
    val sha256: String,
    val gameId: String,
  ) {
    /**
     * A stored size or time of 0 counts as unknown and never matches, even against a candidate of
     * 0.
     */
    fun matches(name: String, candidateSize: Long, candidateModified: Long): Boolean =
      size > 0L && candidateSize == size &&
        lastModified > 0L && candidateModified == lastModified &&
        displayName == name
  }

  companion object {
    private const val KEY_ENTRIES = "entries"
  }
}
