/*
 * Implements the backup tree over Storage Access Framework documents, with each node addressed by
 * its document URI string. `reading` holds one ContentProviderClient per thread for the external
 * storage authority, and queries and stream opens go through it when it is present. `writing` adds
 * a per-thread cache of the children of directories created during the write, and `worker` hands
 * that same cache to Runnables that run on other threads. `create` checks for a name clash,
 * creates the document, then confirms it shows up under the requested name and, for plain files,
 * is empty. The companion decides which backup root folder under Documents to use.
 */
package com.melravia.app

import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap

internal class BackupDocumentTree(private val context: Context) : BackupTree {
    private val resolver = context.contentResolver
    /**
     * Set only inside `reading`; while it is null, every call falls back to the resolver.
     */
    private val provider = ThreadLocal<ContentProviderClient?>()

    // Children of directories created during the current write, keyed by directory id.
    private val newDirectories = ThreadLocal<ConcurrentHashMap<String, ConcurrentHashMap<String, String>>?>()
    override val parallelWrites = true

    override fun <T> reading(block: () -> T): T {
        // Nested calls reuse the client this thread already holds, so only the outermost call
        // closes it.
        if (provider.get() != null) return block()
        // If no client can be acquired, the block still runs and calls go straight to the
        // resolver.
        val client = resolver.acquireContentProviderClient(AUTHORITY) ?: return block()
        provider.set(client)
        try {
            return block()
        } finally {
            provider.remove()
            client.close()
        }
    }

    private fun query(uri: Uri, columns: Array<String>): Cursor? {
        val client = provider.get()
        // The client serves only its own authority, so URIs from other providers go through the
        // resolver.
        return if (client != null && uri.authority == AUTHORITY) client.query(uri, columns, null, null, null)
        else resolver.query(uri, columns, null, null, null)
    }

    override fun worker(block: () -> Unit): Runnable {
        // Captured on the calling thread because ThreadLocal values do not follow the Runnable.
        // Every worker shares this one map, which is why concurrent maps are used.
        val staged = newDirectories.get()
        return Runnable {
            newDirectories.set(staged)
            try {
                reading(block)
            } finally {
                newDirectories.remove()
            }
        }
    }

    override fun <T> writing(block: () -> T): T {
        // Nested `writing` calls fail here with IllegalStateException.
        check(newDirectories.get() == null)
        newDirectories.set(ConcurrentHashMap())
        try {
            return reading(block)
        } finally {
            newDirectories.remove()
        }
    }

    /**
     * A document reached through different tree URIs yields the same key, for example
     * "com.android.externalstorage.documents:primary:Documents/a".
     */
    override fun identity(id: String): String {
        val uri = Uri.parse(id)
        return uri.authority + ":" + DocumentsContract.getDocumentId(uri)
    }

    override fun children(parent: String): Map<String, String> {
        val uri = Uri.parse(parent)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            uri,
            DocumentsContract.getDocumentId(uri),
        )
        // Index 0 is the id and index 1 is the name. A duplicate display name fails the check, a
        // row without a name throws, and a null cursor ends in the error below.
        query(children, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME))?.use { cursor ->
            val result = mutableMapOf<String, String>()
            while (cursor.moveToNext()) {
                val name = cursor.getString(1)
                check(name !in result)
                result[name!!] = DocumentsContract.buildDocumentUriUsingTree(
                    uri,
                    cursor.getString(0),
                ).toString()
            }
            return result
        }
        error("BACKUP_DIRECTORY_UNAVAILABLE")
    }

    override fun directory(id: String): Boolean {
        val uri = Uri.parse(id)
        // Returns false when there is no cursor or no row.
        return query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_MIME_TYPE),
        )?.use { cursor ->
            cursor.moveToFirst() && cursor.getString(0) == DocumentsContract.Document.MIME_TYPE_DIR
        } ?: false
    }

    override fun create(parent: String, name: String, directory: Boolean): String {
        // Rejects blank names and any name containing a path separator.
        require(name.isNotBlank() && '/' !in name && '\\' !in name)
        val staged = newDirectories.get()
        val known = staged?.get(parent)
        // For a directory created during this write, the cached child map replaces a live query of
        // the provider.
        check(name !in (known ?: children(parent)))
        val created = DocumentsContract.createDocument(
            resolver,
            Uri.parse(parent),
            if (directory) DocumentsContract.Document.MIME_TYPE_DIR
            else "application/octet-stream",
            name,
        ) ?: error("BACKUP_CREATE_FAILED")
        val id = created.toString()
        // Directories and ".nomedia" files skip the emptiness check.
        val plainFile = !directory && name != ".nomedia"
        var visibleEmpty = false
        if (known == null) {
            // For an uncached parent, the listing is queried again to confirm the new document
            // appears under exactly this name.
            check(children(parent)[name] == id)
        } else {
            // For a cached parent, the id must be new, and a query on the single document must
            // confirm the name and, when reported, a size of 0.
            check(id !in known.values)
            val cursor = query(
                created,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_SIZE,
                ),
            )
            check(cursor != null)
            cursor.use {
                check(it.moveToFirst() && it.getString(0) == name)
                // A null size leaves `visibleEmpty` false, so the read below does the emptiness
                // check instead.
                if (plainFile && !it.isNull(1)) {
                    check(it.getLong(1) == 0L)
                    visibleEmpty = true
                }
            }
        }
        // A new plain file must be empty; read it when the provider reported no size.
        if (plainFile && !visibleEmpty) input(id).use { check(it.read() == -1) }
        // Later creates in this directory can skip the query, and a new directory gets its own
        // empty map so its children are tracked as well.
        known?.put(name, id)
        if (directory) staged?.put(id, ConcurrentHashMap())
        return id
    }

    override fun input(id: String): InputStream {
        val client = provider.get()
        if (client != null && Uri.parse(id).authority == AUTHORITY) {
            // Closing the returned stream also closes the file descriptor.
            return ParcelFileDescriptor.AutoCloseInputStream(checkNotNull(client.openFile(Uri.parse(id), "r")))
        }
        return checkNotNull(resolver.openInputStream(Uri.parse(id)))
    }

    override fun output(id: String): OutputStream {
        val client = provider.get()
        if (client != null && Uri.parse(id).authority == AUTHORITY) {
            return ParcelFileDescriptor.AutoCloseOutputStream(checkNotNull(client.openFile(Uri.parse(id), "w")))
        }
        return checkNotNull(resolver.openOutputStream(Uri.parse(id), "w"))
    }

    override fun delete(id: String): Boolean = DocumentsContract.deleteDocument(resolver, Uri.parse(id))

    companion object {
        // `create` is true when the folder does not exist yet and has to be made.
        data class RootChoice(val name: String, val create: Boolean)

        const val AUTHORITY = "com.android.externalstorage.documents"
        const val ROOT_NAME = "MimiBit Backups"
        const val LEGACY_ROOT_NAME = "MelraVia Backups"
        const val ROOT_ID = "primary:Documents/MimiBit Backups"
        const val LEGACY_ROOT_ID = "primary:Documents/MelraVia Backups"
        const val DOCUMENTS = "primary:Documents"

        fun initial(): Uri = DocumentsContract.buildDocumentUri(
            AUTHORITY,
            DOCUMENTS,
        )

        // Accepts only trees rooted at Documents or at one of the two backup folders.
        fun allowed(tree: Uri): Boolean = tree.authority == AUTHORITY &&
            DocumentsContract.getTreeDocumentId(tree) in setOf(
            DOCUMENTS,
            ROOT_ID,
            LEGACY_ROOT_ID,
        )

        // Turns a tree URI into the document URI of the tree's own root.
        fun document(tree: Uri): Uri = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )

        // When the tree is a backup folder, that folder is used unless a different name is
        // configured. When the tree is Documents with no configured name, existing
        // {LEGACY_ROOT_NAME} gives (LEGACY_ROOT_NAME, false), and an empty set gives (ROOT_NAME,
        // true). A configured name must be one of the two and already exist.
        internal fun chooseRoot(documentId: String, existingNames: Set<String>, configuredRootName: String? = null): RootChoice? =
            when (documentId) {
                ROOT_ID ->
                    if (configuredRootName == null || configuredRootName == ROOT_NAME) {
                        RootChoice(ROOT_NAME, false)
                    } else {
                        null
                    }
                LEGACY_ROOT_ID ->
                    if (configuredRootName == null || configuredRootName == LEGACY_ROOT_NAME) {
                        RootChoice(LEGACY_ROOT_NAME, false)
                    } else {
                        null
                    }
                DOCUMENTS -> if (configuredRootName != null) {
                    configuredRootName.takeIf {
                        it in listOf(ROOT_NAME, LEGACY_ROOT_NAME) && it in existingNames
                    }?.let { RootChoice(it, false) }
                } else {
                    listOf(ROOT_NAME, LEGACY_ROOT_NAME)
                        .firstOrNull { it in existingNames }
                        ?.let { RootChoice(it, false) } ?: RootChoice(ROOT_NAME, true)
                }
                else -> null
            }
    }
}
