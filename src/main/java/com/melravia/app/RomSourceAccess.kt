package com.melravia.app

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File

/** Reads document display metadata and explicitly retains read-only selected-source access. */
internal class RomSourceAccess(private val context: Context) {

    data class Metadata(
        val name: String?,
        val size: Long?,
        val modified: Long?,
        val flags: Int = 0,
    ) {
        val notice: String get() = RomSourcePolicy.metadataNotice(size, modified)
    }

    /** Uses ContentResolver for SAF URIs and a lightweight local-file read for direct file:// URIs. */
    fun inspect(uri: Uri): Metadata {
        // File.length() and lastModified() return 0 for a missing file, which metadataNotice
        // treats as unknown. A file URI without a path throws here.
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            val file = File(requireNotNull(uri.path))
            return Metadata(file.name, file.length(), file.lastModified())
        }
        val queried = try {
            context.contentResolver.query(
                uri,
                null,
                null,
                null,
                null,
            )
        } catch (_: UnsupportedOperationException) {
            // A custom provider may be valid for reading but not for openable metadata.
            null
        }
        // use closes the cursor even when a check below throws. A null cursor, from the provider
        // or the caught exception, yields all-null metadata.
        return queried?.use { cursor ->
            // Provider-reported availability failures surface as localized user messages.
            RomSourcePolicy.unavailableReason(
                cursor.extras.getBoolean("loading", false),
                false,
                false,
            )?.let { error(it) }
            cursor.extras.getString("error")?.takeIf { it.isNotBlank() }?.let {
                // Provider-emitted document failures surface as localized user messages.
                error("来源文件读取失败：$it；请检查本地文件后重新选择")
            }
            // An empty result means unknown metadata, not an error.
            if (!cursor.moveToFirst()) return@use Metadata(null, null, null)
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val name = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
            // A missing flags column counts as 0, so the virtual and partial checks pass.
            val flags = cursor.longColumn(DocumentsContract.Document.COLUMN_FLAGS)?.toInt() ?: 0
            // Reject provider states that can later produce partial or unverified files.  This is a local
            // capability check only; it does not attempt network access or download the remote document.
            RomSourcePolicy.unavailableReason(
                false,
                (flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0,
                (flags and DocumentsContract.Document.FLAG_PARTIAL) != 0,
            )?.let { error(it) }
            Metadata(
                name,
                cursor.longColumn(OpenableColumns.SIZE),
                cursor.longColumn(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                flags,
            )
        } ?: Metadata(null, null, null)
    }

    /**
     * Returns null for an absent column or SQL NULL, so callers can tell unknown from a real 0.
     */
    private fun Cursor.longColumn(column: String): Long? {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) null else getLong(index)
    }

    /** Attempts an OPEN_DOCUMENT persistable read grant using the flags actually returned by ACTION_OPEN_DOCUMENT. */
    fun retainRead(uri: Uri, returnedFlags: Int): String {
        // Non-content URIs have no grant to persist.
        if (uri.scheme != ContentResolver.SCHEME_CONTENT) return "读取本地文件，原文件保留。"
        val resolver = context.contentResolver
        // Only attempted when both flags came back. A failure is swallowed because the check below
        // decides the outcome.
        if (
            (returnedFlags and Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0 &&
            (returnedFlags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
        ) {
            // The document picker attaches READ plus PERSISTABLE_URI_PERMISSION when its provider can
            // persist this document.
            runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        }
        // Retention is read back from the persisted list, so the notice reflects the real state
        // and not just whether the take call returned.
        val retained = runCatching {
            resolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
        }.getOrDefault(false)
        return RomSourcePolicy.grantNotice(retained)
    }
}
