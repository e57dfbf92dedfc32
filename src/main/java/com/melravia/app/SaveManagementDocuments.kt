/*
 * Drives Storage Access Framework pickers and moves backup bytes between picked documents and the
 * app cache. Each choose method builds an intent and hands it to launch with one of the companion
 * request codes, and the caller routes the results back. acceptFolder persists a writable tree
 * grant and stores the tree and its label in private preferences. save(cache, filename) later
 * reads that tree to create a new document. copyImport copies a picked document into a uniquely
 * named cache file, while save writes a cache file out and checks it by reading it back.
 */
package com.melravia.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID

class SaveManagementDocuments(
    private val activity: Activity,
    private val launch: (Intent, Int) -> Unit,
) {
    companion object {
        const val FOLDER = 1104
        const val IMPORT = 1105
        const val IMPORT_FOLDER = 1106
        const val EXPORT_FILE = 1107
        const val EXPORT_FOLDER = 1108
    }

    private val preferences =
        activity.getSharedPreferences("save-management-documents", Activity.MODE_PRIVATE)
    /**
     * This value is restored from preferences at construction and changed only by acceptFolder, so
     * a folder chosen in an earlier session is reused.
     */
    var folder: Uri? = preferences.getString("folder", null)?.let(Uri::parse)
        private set
    private var folderLabel: String? = preferences.getString("folderName", null)
    val folderName: String
        get() = folderLabel ?: if (folder == null) "选择文件夹" else "已选择文件夹"

    fun chooseFolder() {
        launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            ),
            FOLDER,
        )
    }

    /**
     * Unlike chooseFolder, this intent requests no persistable grant.
     */
    fun chooseExportFolder() {
        launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            ),
            EXPORT_FOLDER,
        )
    }

    fun chooseExportFile(filename: String) {
        launch(
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                type = "application/octet-stream"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_TITLE, filename)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            },
            EXPORT_FILE,
        )
    }

    fun chooseImport() {
        launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "*/*"
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            },
            IMPORT,
        )
    }

    fun chooseImportFolder() {
        launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION,
            ),
            IMPORT_FOLDER,
        )
    }

    fun acceptFolder(uri: Uri, flags: Int) {
        // Only the read and write bits are kept because takePersistableUriPermission accepts just
        // those. Write access is required first, so a read-only pick persists nothing and leaves
        // folder unchanged.
        val access = flags and
            (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        require(flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0) { "没有文件夹写入权限，请重新选择" }
        activity.contentResolver.takePersistableUriPermission(uri, access)
        // The label comes from the tree's root document, and a blank display name becomes the
        // placeholder text.
        val label = DocumentsContract.buildDocumentUriUsingTree(
            uri,
            DocumentsContract.getTreeDocumentId(uri),
        ).let(::name).ifBlank { "已选择文件夹" }
        folder = uri
        folderLabel = label
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException carrying the retry message.
        check(
            preferences.edit()
                .putString("folder", uri.toString())
                .putString("folderName", label)
                .commit(),
        ) { "保存位置未能保留，请重试" }
    }

    fun name(uri: Uri): String {
        activity.contentResolver.query(
            uri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.let { return it }
        }
        // This fallback is reached when the query gives no cursor, no row or a null name, and it
        // yields an empty string if the Uri has no path segment.
        return uri.lastPathSegment.orEmpty()
    }

    data class ImportCopy(
        val file: File,
        val name: String,
        val modifiedAt: Long,
        val location: String = "",
    )

    @Throws(IOException::class)
    fun copyImport(uri: Uri, locationHint: String = ""): ImportCopy {
        val name = name(uri)
        /**
         * A random UUID name keeps repeated imports from overwriting each other in the cache
         * directory.
         */
        val file = File(activity.cacheDir, "save-import-${UUID.randomUUID()}")
        val projectedModified = runCatching {
            activity.contentResolver.query(
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0).takeIf { it > 0 } else null
            }
        }.getOrNull()
        /**
         * A missing, null or non-positive timestamp, or any failure of the query, yields 0.
         */
        val modified = projectedModified ?: 0L
        val input = activity.contentResolver.openInputStream(uri)
            ?: error("无法读取文件，请检查文件访问权限")
        /**
         * Usable space is passed as a lambda so the limits code reads it when it needs it rather
         * than once here.
         */
        SaveManagementTransferLimits.copyImport(
            input,
            file,
            { activity.cacheDir.usableSpace },
        )
        /**
         * A non-blank hint wins. Otherwise each document id on the provider path is mapped to its
         * display name, blank names are dropped and the rest are joined with "/". For example, ids
         * for a root, a folder and the file become three names joined as root/folder/file. Any
         * exception leaves an empty location.
         */
        val location = locationHint.ifBlank {
            runCatching {
                val documentIds = DocumentsContract.findDocumentPath(
                    activity.contentResolver,
                    uri,
                )?.path.orEmpty()
                ArrayList<String>(documentIds.size).also { names ->
                    documentIds.forEach { part ->
                        names += name(DocumentsContract.buildDocumentUri(uri.authority, part))
                    }
                }.filter(String::isNotBlank).joinToString("/")
            }.getOrDefault("")
        }
        return ImportCopy(
            file = file,
            name = name,
            modifiedAt = modified,
            location = SaveTimeMetadata.cleanSource(location),
        )
    }

    @Throws(FileNotFoundException::class)
    fun save(cache: File, filename: String): String {
        val treeRoot = folder ?: error("请先选择保存位置")
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            treeRoot,
            DocumentsContract.getTreeDocumentId(treeRoot),
        )
        // createDocument returns null when the provider cannot create the file, and error turns
        // that into an IllegalStateException.
        val target = DocumentsContract.createDocument(
            activity.contentResolver,
            parent,
            "application/octet-stream",
            filename,
        ) ?: error("无法新建备份文件，请重新选择保存位置")
        return save(cache, target)
    }

    @Throws(FileNotFoundException::class)
    fun save(cache: File, target: Uri): String {
        // Reading one byte is enough to detect existing content, and any byte refuses the write,
        // so an existing document is never overwritten.
        val occupied = activity.contentResolver.openInputStream(target)?.use { it.read() != -1 }
            ?: error("无法校验目标文件，未写入备份，请换一个文件夹")
        check(!occupied) { "目标文件已有内容，未覆盖；请换一个文件名" }
        // The source digest is taken before writing so that the read-back comparison covers the
        // whole copy.
        val sourceHash = SaveManagementJournal.hash(cache)
        val output = activity.contentResolver.openOutputStream(target, "w")
            ?: error("无法写入备份；本机存档保留，请换一个位置")
        output.use {
            cache.inputStream().use { input -> input.copyTo(it) }
            it.flush()
        }
        // Read the written document back and compare its digest with the source.
        val targetHash = activity.contentResolver.openInputStream(target)?.use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            // Each byte becomes two lowercase hex digits. If the target cannot be reopened,
            // targetHash is null and the check below fails.
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        }
        check(targetHash == sourceHash) { "备份未能通过回读校验，请重新保存；本机存档保留" }
        return name(target)
    }
}
