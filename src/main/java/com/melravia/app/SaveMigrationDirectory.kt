/*
 * Lists a user-picked document tree through the Storage Access Framework and turns what it finds
 * into save-migration items. Local helpers query each directory's children and read a backup
 * manifest's file paths. These are passed as callbacks to SaveMigrationDirectoryPlan.scan, which
 * does the walk and classification. Its node ids are then rebuilt into document URIs under the
 * same tree.
 */
package com.melravia.app

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.util.concurrent.CancellationException

object SaveMigrationDirectory {
    /**
     * One result entry; rtc and problem stay null unless the plan reports them.
     */
    data class Item(
        val uri: Uri,
        val name: String,
        val manifest: Boolean = false,
        val rtc: Uri? = null,
        val problem: Exception? = null,
        val relativePath: String = "",
    )

    fun scan(context: Context, tree: Uri): List<Item> {
        val root = DocumentsContract.getTreeDocumentId(tree)
        fun changed(): String = UiStrings.get(context, R.string.save_source_changed)
        fun uri(id: String): Uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
        fun children(id: String): List<SaveMigrationDirectoryPlan.Node> {
            val url = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id)
            val out = mutableListOf<SaveMigrationDirectoryPlan.Node>()
            // A null cursor is treated as the source having changed and ends the scan with
            // IllegalStateException.
            context.contentResolver.query(
                url,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // Checked per row so an interrupted worker stops a large listing with
                    // CancellationException.
                    if (Thread.currentThread().isInterrupted) throw CancellationException()
                    // The count is per directory, since out is local to each children call; the
                    // 100,001st row fails.
                    if (out.size >= 100_000) {
                        throw IllegalArgumentException(SaveManagementTransferLimits.exceeded())
                    }
                    // Column 0 is the document id, following the projection order above.
                    val all = cursor.getString(0)
                    // Reject entries that resolve outside the picked tree.
                    require(
                        DocumentsContract.isChildDocument(context.contentResolver, uri(root), uri(all)),
                    ) { changed() }
                    out += SaveMigrationDirectoryPlan.Node(
                        all,
                        cursor.getString(1),
                        cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    )
                }
            } ?: throw IllegalStateException(changed())
            return out
        }
        fun manifest(id: String, node: SaveMigrationDirectoryPlan.Node): Set<String> {
            val record = BackupFolderStore(
                BackupDocumentTree(context),
                uri(id).toString(),
                SaveMigrationDirectory::class.java.name,
                File(context.cacheDir, "backup.properties"),
            ).readRecord(uri(id).toString())
            // The manifest stores a count and indexed paths; files=2 reads file.0.path and
            // file.1.path, and duplicate paths collapse in the set.
            val count = record.manifest.getProperty("files").toInt()
            return (0 until count).mapTo(HashSet()) {
                record.manifest.getProperty("file.$it.path")
            }
        }
        /**
         * Ids from the plan are converted back to tree URIs here, including the optional rtc node.
         */
        return SaveMigrationDirectoryPlan.scan(root, ::children, ::manifest, ::changed).map { item ->
            Item(
                uri(item.node.id),
                item.node.name,
                item.manifest,
                item.rtc?.let { uri(it.id) },
                item.problem,
                item.relativePath,
            )
        }
    }
}
