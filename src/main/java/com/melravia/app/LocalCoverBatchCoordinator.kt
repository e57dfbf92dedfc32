package com.melravia.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The local cover batch behind ui/LocalCoverBatchPanel. Picked images or the images of a folder
 * are received into a staging folder (RECEIVING), matched to games without a cover by file name
 * and by text read off the image (MATCHING), paired and unpaired by hand (PAIRING), then written
 * as the games' covers (SAVING) until the batch is FINISHED. Every step is persisted through
 * LocalCoverBatchStore, so an interrupted batch resumes where it stopped.
 */
internal class LocalCoverBatchCoordinator private constructor(private val app: Context) {
    private val store = LocalCoverBatchStore(app)
    private val library = GameLibrary(app)
    private val covers = CoverStorage(app)
    /** One worker, so steps of the batch never overlap and run in order. */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val listeners = linkedMapOf<Any, (LocalCoverBatchViewState) -> Unit>()
    private val staging = File(app.filesDir, "local-cover-batch")
    private var loaded = false
    private var batch: LocalCoverBatch? = null
    private var busy = false
    private var problem = LocalCoverReason.NONE
    private var targets: List<LocalCoverTarget> = emptyList()
    /** Raised by every pause and every new run, so an overtaken run stops at its next step. */
    private var generation = 0

    @Synchronized
    fun current(): LocalCoverBatchViewState {
        load()
        return LocalCoverBatchViewState(batch, busy, problem, targets)
    }

    fun subscribe(listener: (LocalCoverBatchViewState) -> Unit): () -> Unit {
        val token = Any()
        synchronized(listeners) { listeners[token] = listener }
        main.post { deliver(token) }
        return { synchronized(listeners) { listeners.remove(token) } }
    }

    /** Starts a batch from picked images or from the images of a picked folder. */
    @Synchronized
    fun start(images: List<Uri>, tree: Uri?) {
        if (!load()) return publish()
        val previous = batch
        // An unfinished batch is replaced only while nothing of it is paired or saved.
        if (previous != null && !previous.finished &&
            (previous.phase >= LocalCoverPhase.PAIRING || previous.savedCount > 0)
        ) {
            problem = LocalCoverReason.BUSY
            return publish()
        }
        val sources = images.distinct()
        if (tree == null && sources.size > LIMIT) {
            problem = LocalCoverReason.LIMIT
            return publish()
        }
        generation++
        staging.deleteRecursively()
        val items = sources.map { uri ->
            LocalCoverItem(UUID.randomUUID().toString(), uri.toString(), listOf(uri.lastPathSegment ?: uri.toString()))
        }
        problem = LocalCoverReason.NONE
        val created = LocalCoverBatch(
            UUID.randomUUID().toString(), LocalCoverPhase.RECEIVING, items, tree?.toString(),
            enumerated = tree == null, sourceCount = items.size,
        )
        if (commit(created)) run()
    }

    @Synchronized
    fun pause() {
        generation++
        busy = false
        publish()
    }

    /** Continues an unfinished batch from its phase, and reads the games again. */
    @Synchronized
    fun resume() {
        if (problem == LocalCoverReason.STATE_UNREADABLE) loaded = false
        problem = LocalCoverReason.NONE
        if (!load()) return publish()
        if (busy) return publish()
        val current = batch
        if (current != null && !current.finished && current.error != LocalCoverReason.NONE &&
            !commit(current.copy(error = LocalCoverReason.NONE))
        ) return
        run()
    }

    /** Ends reading and pairing: the pairs made so far are saved, then the batch finishes. */
    @Synchronized
    fun saveAndFinish() {
        val current = batch?.takeUnless { it.finished } ?: return
        generation++
        problem = LocalCoverReason.NONE
        if (commit(current.copy(finishRequested = true, error = LocalCoverReason.NONE))) run()
    }

    /** Finishes a batch whose saving failed, leaving the remaining covers unsaved. */
    @Synchronized
    fun endWithoutPendingSaves() {
        val current = batch?.takeIf { it.phase == LocalCoverPhase.SAVING } ?: return
        generation++
        busy = false
        problem = LocalCoverReason.NONE
        commit(current.abandonUnsaved())
    }

    /** Stops reading text off the images; the remaining ones are matched by file name. */
    @Synchronized
    fun skipRemainingText() {
        val current = batch?.takeIf { it.phase == LocalCoverPhase.MATCHING } ?: return
        generation++
        store.requestTextSkip(current.id)
        val skipped = current.copy(items = current.items.map {
            if (it.ocrQueued && it.scan == null) it.copy(scan = CoverTextScan(emptyList(), skipped = true)) else it
        })
        if (commit(skipped)) run()
    }

    @Synchronized
    fun pair(itemId: String, gameId: String) {
        val current = batch ?: return
        val target = targets.firstOrNull { it.id == gameId }
        val paired = target?.let { runCatching { current.pair(itemId, it) }.getOrNull() }
        if (paired == null) {
            // The game was removed, covered or taken since the list was read.
            problem = LocalCoverReason.TARGET_CHANGED
            run()
        } else if (commit(paired)) {
            problem = LocalCoverReason.NONE
            publish()
        }
    }

    @Synchronized
    fun unpair(itemId: String) {
        val current = batch ?: return
        if (commit(current.unpair(itemId))) {
            problem = LocalCoverReason.NONE
            publish()
        }
    }

    /** Reads the stored batch once; false when it cannot be read. */
    private fun load(): Boolean {
        if (loaded) return true
        return try {
            batch = store.load()
            loaded = true
            true
        } catch (error: Exception) {
            problem = LocalCoverReason.STATE_UNREADABLE
            false
        }
    }

    /** Persists before assigning in memory; a failed write leaves the batch as it was. */
    private fun commit(updated: LocalCoverBatch): Boolean = try {
        val next = updated.copy(revision = updated.revision + 1)
        store.save(next)
        batch = next
        publish()
        true
    } catch (error: Exception) {
        problem = LocalCoverRecovery.storageReason(error)
        busy = false
        publish()
        false
    }

    private fun publish() {
        val tokens = synchronized(listeners) { listeners.keys.toList() }
        tokens.forEach { token -> main.post { deliver(token) } }
    }

    private fun deliver(token: Any) {
        val listener = synchronized(listeners) { listeners[token] } ?: return
        listener(current())
    }

    private fun run() {
        val token = ++generation
        busy = true
        publish()
        executor.execute { work(token) }
    }

    /** A step against a batch that may have moved on: applied only while the run is current. */
    @Synchronized
    private fun update(token: Int, updated: LocalCoverBatch): LocalCoverBatch? =
        if (token == generation && commit(updated)) batch else null

    /** Leaves the batch waiting for the person, with the reason shown. */
    private fun halt(token: Int, current: LocalCoverBatch, reason: LocalCoverReason): LocalCoverBatch? {
        update(token, current.copy(error = reason))
        return null
    }

    private fun work(token: Int) {
        try {
            val games = library.all()
            val catalog = GameNameData.load(app)
            val metadata = games.map { game ->
                catalog.coverTarget(game).let {
                    it.copy(target = it.target.copy(covered = CoverStorage.isUsable(game.customCoverPath)))
                }
            }
            synchronized(this) {
                if (token != generation) return
                targets = metadata.map { it.target }
                publish()
            }
            val recognition by lazy { CoverLibrarySnapshot(metadata).policy(catalog.coverMatcher()) }
            while (true) {
                val current = synchronized(this) { batch.takeIf { token == generation } } ?: break
                val next = when (current.phase) {
                    LocalCoverPhase.RECEIVING -> receive(token, current)
                    LocalCoverPhase.MATCHING -> match(token, current, recognition)
                    LocalCoverPhase.PAIRING -> current.takeIf { it.finishRequested }?.let {
                        update(token, it.copy(phase = LocalCoverPhase.SAVING, undo = emptyList()))
                    }
                    LocalCoverPhase.SAVING -> save(token, current)
                    LocalCoverPhase.FINISHED -> null
                }
                if (next == null) break
            }
        } catch (error: Exception) {
            synchronized(this) { if (token == generation) problem = LocalCoverRecovery.storageReason(error) }
        } finally {
            synchronized(this) {
                if (token == generation) {
                    busy = false
                    publish()
                }
            }
        }
    }

    /** Lists a folder's images, or copies the next picked image into the staging folder. */
    private fun receive(token: Int, current: LocalCoverBatch): LocalCoverBatch? {
        if (current.finishRequested) return update(token, current.copy(phase = LocalCoverPhase.MATCHING))
        val tree = current.tree?.let(Uri::parse)
        if (tree != null && !current.enumerated) {
            val images = runCatching { folderImages(tree) }.getOrElse {
                return halt(token, current, LocalCoverReason.SOURCE_UNAVAILABLE)
            }
            if (images.size > LIMIT) return halt(token, current, LocalCoverReason.LIMIT)
            val items = images.map { (uri, name) -> LocalCoverItem(UUID.randomUUID().toString(), uri.toString(), listOf(name)) }
            return update(token, current.copy(items = items, enumerated = true, sourceCount = items.size))
        }
        val item = current.items.firstOrNull { it.path == null && it.reason == LocalCoverReason.NONE }
            ?: return update(token, current.copy(phase = LocalCoverPhase.MATCHING))
        val uri = Uri.parse(item.uri)
        val name = if (tree == null) displayName(uri) ?: item.names.first() else item.names.first()
        val file = File(staging, "${current.id}/${item.id}.image")
        val hash = try {
            LocalCoverRecovery.readOnceMore { copyImage(uri, file) }
        } catch (error: LocalCoverRecovery.SourceFailure) {
            return halt(token, current, LocalCoverReason.SOURCE_UNAVAILABLE)
        }
        val received = when {
            hash == null || !CoverStorage.isUsable(file.path) -> {
                file.delete()
                item.copy(names = listOf(name), reason = LocalCoverReason.INVALID_IMAGE)
            }
            // The same image under another name counts once, as a duplicate source.
            current.items.any { it.hash == hash } -> {
                file.delete()
                null
            }
            else -> item.copy(names = listOf(name), path = file.path, hash = hash)
        }
        return update(token, current.copy(items = current.items.mapNotNull { if (it.id == item.id) received else it }))
    }

    /**
     * Reads text off the images that names alone leave open, while some game still lacks a cover,
     * then allocates the images to games.
     */
    private fun match(token: Int, start: LocalCoverBatch, recognition: CoverRecognitionPolicy): LocalCoverBatch? {
        var current = start
        val reading = !current.finishRequested && !store.textWasSkipped(current.id)
        if (reading && current.items.none { it.ocrQueued }) {
            current = update(token, current.copy(items = current.items.map {
                if (recognition.needsScan(it)) it.copy(ocrQueued = true) else it
            })) ?: return null
        }
        if (reading) CoverTextReader(app).use { reader ->
            while (true) {
                val item = recognition.nextScan(current.items) ?: break
                val scan = reader.read(File(requireNotNull(item.path)))
                current = update(token, current.copy(items = current.items.map {
                    if (it.id == item.id) it.copy(ocrQueued = true, scan = scan) else it
                })) ?: return null
            }
        }
        val phase = if (current.finishRequested) LocalCoverPhase.SAVING else LocalCoverPhase.PAIRING
        return update(token, current.copy(phase = phase, items = recognition.allocate(current.items), undo = emptyList()))
            ?.takeIf { phase == LocalCoverPhase.SAVING }
    }

    /** Writes the next pending pair as its game's cover, or finishes when none is left. */
    private fun save(token: Int, current: LocalCoverBatch): LocalCoverBatch? {
        val item = current.pending.firstOrNull() ?: return update(token, current.finish())?.let { null }
        val target = requireNotNull(item.target)
        val game = library.findById(target.id)
        fun failed(reason: LocalCoverReason) = update(token, current.copy(
            items = current.items.map { if (it.id == item.id) it.copy(target = null, manual = false, reason = reason) else it },
            undo = current.undo - item.id,
        ))
        if (game == null) return failed(LocalCoverReason.TARGET_REMOVED)
        if (CoverStorage.isUsable(game.customCoverPath)) return failed(LocalCoverReason.TARGET_COVERED)
        val prepared = try {
            FileInputStream(requireNotNull(item.path)).use { covers.importDownloaded(target.id, it) }
        } catch (error: IOException) {
            // A write that failed stops the saving; it resumes on retry.
            throw error
        } catch (error: Exception) {
            return failed(LocalCoverReason.INVALID_IMAGE)
        }
        val saved = current.copy(items = current.items.map {
            if (it.id == item.id) it.copy(saved = true, preparedPath = prepared.path) else it
        }, revision = current.revision + 1)
        synchronized(this) {
            if (token != generation) return null.also { covers.remove(prepared.path) }
            // The cover and the batch that records it are committed together.
            val applied = try {
                store.transaction { library.applyLocalBatchCover(target, prepared.path).also { if (it) store.save(saved) } }
            } catch (error: Exception) {
                covers.remove(prepared.path)
                throw error
            }
            if (applied) {
                batch = saved
                publish()
                return saved
            }
        }
        covers.remove(prepared.path)
        return failed(LocalCoverReason.TARGET_CHANGED)
    }

    /** The image's SHA-256, or null when it is over the size limit. */
    private fun copyImage(uri: Uri, file: File): String? {
        val input = try {
            app.contentResolver.openInputStream(uri)
        } catch (error: Exception) {
            throw LocalCoverRecovery.SourceFailure(error)
        } ?: throw LocalCoverRecovery.SourceFailure(FileNotFoundException(uri.toString()))
        val digest = MessageDigest.getInstance("SHA-256")
        file.parentFile?.mkdirs()
        LocalCoverRecovery.source(input).use { source ->
            file.outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                var total = 0L
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > MAX_BYTES) return null
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                }
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun displayName(uri: Uri): String? = runCatching {
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull()?.takeIf(String::isNotBlank)

    private fun folderImages(tree: Uri): List<Pair<Uri, String>> {
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val columns = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        return requireNotNull(app.contentResolver.query(children, columns, null, null, null)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    if (cursor.getString(2)?.startsWith("image/") != true) continue
                    add(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)) to cursor.getString(1))
                }
            }
        }
    }

    companion object {
        private const val LIMIT = 100
        private const val MAX_BYTES = 20L * 1024L * 1024L
        @Volatile private var instance: LocalCoverBatchCoordinator? = null

        /** One coordinator for the application, so every panel follows the same batch. */
        fun get(context: Context): LocalCoverBatchCoordinator = synchronized(this) {
            val app = context.applicationContext
            instance?.takeIf { it.app === app } ?: LocalCoverBatchCoordinator(app).also { instance = it }
        }
    }
}
