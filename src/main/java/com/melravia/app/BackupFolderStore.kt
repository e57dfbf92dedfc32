/*
 * Stores backup snapshots as folders in a BackupTree, each described by a manifest properties file
 * that lists relative paths with SHA-256 hashes, under DAILY and OPERATIONS parent folders beneath
 * root. publish hashes a staging directory and reuses a verified snapshot when one matches.
 * Otherwise it reserves a sequence number in the ledger file, copies and re-verifies every file,
 * writes the manifest last and then rotates old snapshots. records, readRecord, expected and
 * verify read snapshots back and check each file against its manifest hash. Per-group locks
 * serialize publish, records and rotate, and a shared ledger lock guards every read-modify-write
 * of the ledger.
 */
package com.melravia.app

import java.io.File
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * The now clock supplies each new record's time and its folder name, so tests can inject a fixed
 * value.
 */
internal class BackupFolderStore(
    private val tree: BackupTree,
    private val root: String,
    private val owner: String,
    private val ledger: File,
    private val now: () -> Long = System::currentTimeMillis,
) {
    enum class Group { DAILY, OPERATIONS }

    /**
     * The manifest keeps the full parsed properties, so expected can compare it with a fresh read
     * of the file on disk.
     */
    data class Record(
        val id: String,
        val folder: String,
        val group: Group,
        val time: Long,
        val day: String,
        val fingerprint: String,
        val owner: String,
        val sequence: Long,
        val manifest: Properties,
    )

    /**
     * A missing ledger reads as empty Properties, so the first reserved sequence becomes 1.
     */
    private fun state(): Properties = if (ledger.isFile) {
        ledger.inputStream().use(::readProperties)
    } else Properties()

    /**
     * The folder name is the group name in lower case, for example DAILY becomes "daily". It
     * returns null when that folder is absent and create is false, and fails if the name exists
     * but is not a directory.
     */
    private fun parent(group: Group, create: Boolean): String? {
        val name = group.name.lowercase(Locale.ROOT)
        val current = tree.children(root)[name] ?: if (create) tree.create(root, name, true) else return null
        check(tree.directory(current))
        return current
    }

    /**
     * Folders that fail readRecord, or whose manifest names another group, are dropped silently.
     * The result is newest time first, and empty when the group folder does not exist yet.
     */
    fun records(group: Group): List<Record> = synchronized(groupLocks.getValue(group)) {
        val parent = parent(group, false) ?: return emptyList()
        tree.children(parent).values.mapNotNull { path ->
            runCatching { readRecord(path).takeIf { it.group == group } }.getOrNull()
        }.sortedByDescending { it.time }
    }

    /**
     * Among that day's records, oldest first, it returns the first one that passes verify, or null
     * if none does.
     */
    fun existingDaily(day: String): Record? =
        records(Group.DAILY).filter { it.day == day }.sortedBy { it.time }
            .firstOrNull { runCatching { verify(it) }.isSuccess }

    /**
     * Throws on any malformed manifest rather than returning a partial record; a missing numeric
     * property fails when parsed.
     */
    fun readRecord(dir: String): Record {
        require(tree.directory(dir))
        val manifest = checkNotNull(tree.children(dir)[MANIFEST])
        val properties = readProperties(tree.input(manifest))
        require(properties.getProperty("schema") == "1")
        val group = Group.valueOf(properties.getProperty("group"))
        val count = properties.getProperty("files").toInt()
        require(count in 0..100_000)
        // A missing file.N.path entry yields null here and is rejected on the next line, along
        // with unsafe paths, the manifest's own name and duplicates.
        val paths = (0 until count).map { properties.getProperty("file.$it.path") }
        require(paths.all { it != null && safePath(it) && it != MANIFEST })
        require(paths.distinct().size == paths.size)
        repeat(count) { index ->
            require(Regex("").matches(properties.getProperty("file.$index.hash")))
        }
        return Record(
            properties.getProperty(""), dir, group,
            properties.getProperty("time").toLong(), properties.getProperty("day"),
            properties.getProperty("fingerprint"), properties.getProperty("owner"),
            properties.getProperty("sequence").toLong(), properties,
        )
    }

    /**
     * Walks the listing one segment at a time from folder and throws BACKUP_SOURCE_MISSING at the
     * first absent name.
     */
    fun resolve(folder: String, path: String): String {
        require(safePath(path))
        var current = folder
        path.split(*charArrayOf()).forEach { name ->
            current = tree.children(current)[name] ?: error("BACKUP_SOURCE_MISSING")
        }
        return current
    }

    /**
     * The manifest is re-read from disk and must equal the one captured in the record, so a
     * manifest changed after readRecord fails here.
     */
    fun expected(record: Record): Map<String, String> {
        val manifest = readProperties(tree.input(resolve(record.folder, MANIFEST)))
        check(manifest == record.manifest)
        val count = manifest.getProperty("files").toInt()
        return (0 until count).associate {
            manifest.getProperty("file.$it.path") to manifest.getProperty("file.$it.hash")
        }
    }

    /** Resolves one snapshot through a shared directory listing per folder. */
    fun resolver(folder: String): (String) -> String {
        // Caches each directory's listing by path, so verifying several files under one subfolder
        // lists that subfolder only once. It is a concurrent map because verifyFile can run on
        // pool threads during publish.
        val cache = ConcurrentHashMap<String, Map<String, String>>()
        return { relative ->
            require(safePath(relative))
            var current = folder
            relative.split(*charArrayOf()).forEach { name ->
                current = cache.computeIfAbsent(current, tree::children)[name]
                    ?: error("BACKUP_SOURCE_MISSING")
            }
            current
        }
    }

    /**
     * Throws at the first missing or mismatched file and otherwise returns the path-to-hash map.
     */
    fun verify(record: Record): Map<String, String> = tree.reading {
        val manifest = expected(record)
        val resolve = resolver(record.folder)
        manifest.forEach { (relative, expectedHash) -> verifyFile(relative, expectedHash, resolve) }
        manifest
    }

    private fun verifyFile(relative: String, expectedHash: String, resolve: (String) -> String) {
        val file = resolve(relative)
        // The marker file's content is not hashed; it only has to exist and not be a directory.
        if (relative == MEDIA_EXCLUSION_MARKER) {
            check(!tree.directory(file))
        } else {
            check(hash(tree.input(file)) == expectedHash)
        }
    }

    /**
     * Must run with the stage complete and unchanged: every staged file is hashed up front and
     * hashed again after copying.
     */
    fun publish(
        stage: File,
        metadata: Properties,
        group: Group,
        day: String,
        standalone: Boolean = false,
        timing: (Phase, Long) -> Unit = { _, _ -> },
        progress: (Long, Long) -> Unit = { _, _ -> },
    ): Record = synchronized(groupLocks.getValue(group)) {
        tree.writing {
            val captureStart = System.nanoTime()
            // Files are sorted by their invariant relative path, so manifest indexes and the
            // fingerprint come out the same for identical stages.
            val files = stage.walkTopDown().filter { it.isFile }.toList()
                .sortedBy { it.relativeTo(stage).invariantSeparatorsPath }
            require(files.size <= 100_000)
            val digests = files.associate { file ->
                file.relativeTo(stage).invariantSeparatorsPath to hash(file.inputStream())
            }
            require(digests.keys.all(::safePath) && MANIFEST !in digests)
            // The fingerprint covers each path:hash pair and then every metadata key:value in
            // sorted order, so equal content with equal metadata gives an equal fingerprint.
            val fingerprint = SaveManagementJournal.digest(
                (digests.entries.joinToString("\n") { "${it.key}:${it.value}" } +
                    metadata.stringPropertyNames().sorted().joinToString("\n") {
                        "$it:${metadata.getProperty(it)}"
                    }).toByteArray(),
            )
            // A standalone publish skips the reuse search and never rotates.
            val records = if (standalone) emptyList() else records(group)
            val dailyKey = "daily.$day"
            timing(Phase.HASH, (System.nanoTime() - captureStart) / 1_000_000)

            // OPERATIONS reuse needs the same owner and fingerprint plus a passing verify. The
            // existing record is returned and rotation errors are ignored.
            if (group == Group.OPERATIONS) {
                records.firstOrNull { it.owner == owner && it.fingerprint == fingerprint }
                    ?.takeIf { runCatching { verify(it) }.isSuccess }
                    ?.let {
                        runCatching { rotate(group) }
                        return@writing it
                    }
            }
            // DAILY reuse ignores the fingerprint: any verified snapshot of the same day, oldest
            // first, wins, and the ledger's daily key is pointed at it.
            if (group == Group.DAILY) {
                records.filter { it.day == day }.sortedBy { it.time }
                    .firstOrNull { runCatching { verify(it) }.isSuccess }
                    ?.let { matched ->
                        synchronized(ledgerLock) {
                            val reserved = state()
                            reserved.setProperty(dailyKey, matched.id)
                            SaveManagementJournal.write(ledger, SaveManagementJournal.encode(reserved))
                        }
                        runCatching { rotate(group) }
                        return@writing matched
                    }
            }

            // The folder name joins day, time and the first 8 id characters; for example day "d1",
            // time 1000 and an id starting "abcdef12" give "d1_1000-abcdef12".
            val id = UUID.randomUUID().toString()
            val time = now()
            val folder = if (standalone) root else checkNotNull(parent(group, true)).let {
                tree.create(it, "${day}_${time}-${id.take(8)}", true)
            }
            // The sequence is bumped under the ledger lock, and addExact throws on overflow. The
            // owned.<id> entry is written before any copying, and rotate needs it to delete the
            // folder.
            val sequence = synchronized(ledgerLock) {
                val reserved = state()
                val next = Math.addExact(reserved.getProperty("sequence", "0").toLong(), 1)
                reserved.setProperty("sequence", next.toString())
                reserved.setProperty("owned.$id", folder)
                SaveManagementJournal.write(ledger, SaveManagementJournal.encode(reserved))
                next
            }
            // Metadata goes in first, so any metadata key that clashes with a reserved key is
            // overwritten by the values below.
            val manifest = Properties().apply {
                putAll(metadata)
                setProperty("schema", "1")
                setProperty("", id)
                setProperty("owner", owner)
                setProperty("sequence", sequence.toString())
                setProperty("group", group.name)
                setProperty("time", time.toString())
                setProperty("day", day)
                setProperty("fingerprint", fingerprint)
                setProperty("files", files.size.toString())
            }
            val copyStart = System.nanoTime()
            // Maps each created relative directory path to its tree handle; the empty key is the
            // snapshot folder.
            val directories = mutableMapOf("" to folder)
            val totalBytes = files.sumOf(File::length)
            var transferred = 0L
            val progressLock = Any()
            val parallelism = if (tree.parallelWrites) 3 else 1
            val pool = if (tree.parallelWrites) Executors.newFixedThreadPool(parallelism) else null
            val active = ArrayDeque<Future<*>>()
            // Without a pool the task runs inline. With a pool, the oldest future is awaited once
            // three are in flight, and get rethrows any task failure into the surrounding try.
            fun submit(task: () -> Unit) {
                if (pool == null) task() else {
                    while (active.size >= parallelism) active.removeFirst().get()
                    active.addLast(pool.submit(tree.worker(task)))
                }
            }

            try {
                files.forEachIndexed { index, file ->
                    val relative = file.relativeTo(stage).invariantSeparatorsPath
                    var parent = folder
                    var accumulated = ""
                    // Directories are created on the calling thread before the file task is
                    // submitted, so worker tasks only create files.
                    relative.split(*charArrayOf()).dropLast(1).forEach { name ->
                        accumulated = if (accumulated.isEmpty()) name else "$accumulated/$name"
                        parent = directories[accumulated] ?: tree.create(parent, name, true)
                            .also { directories[accumulated] = it }
                    }
                    submit {
                        val destination = tree.create(parent, file.name, false)
                        tree.output(destination).use { output ->
                            file.inputStream().use { input ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    output.write(buffer, 0, read)
                                    // One lock guards the shared byte count, so progress always
                                    // sees a running total across workers.
                                    synchronized(progressLock) {
                                        transferred += read
                                        progress(transferred, totalBytes)
                                    }
                                }
                            }
                            output.flush()
                        }
                        // Re-hashes the staged source, not the copy, to catch a stage changed
                        // during copying; the copies are checked in the verify pass.
                        check(hash(file.inputStream()) == digests.getValue(relative))
                    }
                    // Manifest entries are set on the calling thread in sorted order, so index N
                    // matches the Nth sorted file.
                    manifest.setProperty("file.$index.path", relative)
                    manifest.setProperty("file.$index.hash", digests.getValue(relative))
                }
                while (active.isNotEmpty()) active.removeFirst().get()
                timing(Phase.COPY, (System.nanoTime() - copyStart) / 1_000_000)

                val verifyStart = System.nanoTime()
                // A fresh resolver reads the written snapshot back, and every file is checked
                // against the digest taken from the stage.
                val resolveRestored = resolver(folder)
                digests.forEach { (relative, expectedHash) ->
                    submit { verifyFile(relative, expectedHash, resolveRestored) }
                }
                while (active.isNotEmpty()) active.removeFirst().get()
                timing(Phase.VERIFY, (System.nanoTime() - verifyStart) / 1_000_000)
            } catch (error: Throwable) {
                pool?.shutdown()
                if (pool != null && !pool.awaitTermination(30, TimeUnit.SECONDS)) pool.shutdownNow()
                throw error
            }
            pool?.shutdown()
            if (pool != null && !pool.awaitTermination(30, TimeUnit.SECONDS)) pool.shutdownNow()

            // The manifest is written only after all files are verified, so an unfinished folder
            // has no manifest and records skips it.
            val manifestHandle = tree.create(folder, MANIFEST, false)
            tree.output(manifestHandle).use {
                it.write(SaveManagementJournal.encode(manifest))
                it.flush()
            }
            check(readProperties(tree.input(manifestHandle)) == manifest)

            val record = Record(id, folder, group, time, day, fingerprint, owner, sequence, manifest)
            // For OPERATIONS this rewrites the ledger unchanged; for DAILY it sets daily.<day> to
            // the new id.
            synchronized(ledgerLock) {
                val committed = state()
                if (group == Group.DAILY) committed.setProperty(dailyKey, id)
                SaveManagementJournal.write(ledger, SaveManagementJournal.encode(committed))
            }
            val cleanupStart = System.nanoTime()
            // Rotation failures are swallowed, and the cleanup time is still reported.
            if (!standalone) runCatching { rotate(group) }
            timing(Phase.CLEANUP, (System.nanoTime() - cleanupStart) / 1_000_000)
            record
        }
    }

    /**
     * Owned means this instance's owner, an owned.<id> ledger entry, and a ledger path whose tree
     * identity equals the folder's; an identity lookup that throws counts as not owned.
     */
    private fun ownsRecord(properties: Properties, record: Record): Boolean {
        val ownedPath = properties.getProperty("owned.${record.id}")
        return record.owner == owner && ownedPath != null && runCatching {
            tree.identity(ownedPath) == tree.identity(record.folder)
        }.getOrDefault(false)
    }

    /**
     * Keeps the newest 5 DAILY or 20 OPERATIONS owned records by sequence. With owned daily
     * sequences 1 to 7, only 1 and 2 are eligible, and pinned folders are skipped.
     */
    fun rotate(group: Group) = synchronized(groupLocks.getValue(group)) {
        val properties = synchronized(ledgerLock) { state() }
        val eligible = records(group).filter { ownsRecord(properties, it) }
            .sortedByDescending { it.sequence }.drop(if (group == Group.DAILY) 5 else 20)
            .filter { synchronized(LOCK) { tree.identity(it.folder) !in pins } }
        eligible.forEach { record ->
            runCatching {
                /**
                 * Any failure inside this block leaves the record in place and moves on to the
                 * next.
                 */
                verify(record)
                val count = record.manifest.getProperty("files").toInt()
                val expected = (0 until count).map { record.manifest.getProperty("file.$it.path") }
                    .toSet() + MANIFEST
                val files = linkedMapOf<String, String>()
                val directories = ArrayList<String>()
                val directoryPaths = LinkedHashSet<String>()
                /**
                 * Subdirectories are recorded after their contents, so deeper directories come
                 * first and are deleted before their parents.
                 */
                fun visit(folder: String, prefix: String) {
                    tree.children(folder).forEach { (name, path) ->
                        val relative = if (prefix.isEmpty()) name else "$prefix/$name"
                        if (tree.directory(path)) {
                            visit(path, relative); directories += path; directoryPaths += relative
                        } else files[relative] = path
                    }
                }
                visit(record.folder, "")
                /**
                 * Any extra or missing file aborts deletion of this snapshot.
                 */
                check(files.keys == expected)
                /**
                 * Every proper ancestor prefix of each listed path must exist as a directory, and
                 * no other directories may be present.
                 */
                val expectedDirectories = expected.flatMap { path ->
                    val parts = path.split(*charArrayOf())
                    (1 until parts.size).map { parts.take(it).joinToString("/") }
                }.toSet()
                check(directoryPaths == expectedDirectories)
                /**
                 * The manifest goes first, so an interrupted deletion leaves a folder that
                 * readRecord rejects.
                 */
                check(tree.delete(files.getValue(MANIFEST)))
                files.filterKeys { it != MANIFEST }.values.forEach { check(tree.delete(it)) }
                directories.forEach { folder ->
                    check(tree.children(folder).isEmpty())
                    check(tree.delete(folder))
                }
                check(tree.children(record.folder).isEmpty())
                check(tree.delete(record.folder))
            }
        }
    }

    /**
     * Passed to the timing callback with elapsed milliseconds.
     */
    enum class Phase { CAPTURE, HASH, COPY, VERIFY, CLEANUP }

    companion object {
        const val LIMIT = 5
        const val MANIFEST = "backup.properties"
        private const val MEDIA_EXCLUSION_MARKER = ".nomedia"
        /**
         * Pin counts live in the companion, so they are shared by every instance and guarded by
         * LOCK.
         */
        private val pins = mutableMapOf<String, Int>()
        private val LOCK = Any()
        private val ledgerLock = Any()
        /**
         * One monitor per group, shared by all instances.
         */
        private val groupLocks = Group.entries.associateWith { Any() }
        /**
         * Pins are counted, so a folder stays pinned until each pin has a matching unpin; an unpin
         * with no pin only removes the entry.
         */
        fun pin(folder: String) = synchronized(LOCK) { pins[folder] = (pins[folder] ?: 0) + 1 }
        fun unpin(folder: String) = synchronized(LOCK) {
            val next = (pins[folder] ?: 0) - 1
            if (next <= 0) pins.remove(folder) else { pins[folder] = next }
        }

        /**
         * Closes the stream and returns a hex SHA-256 of its bytes.
         */
        fun hash(input: java.io.InputStream): String = input.use { source ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = source.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
            digest.digest().joinToString("") { "".format(it) }
        }

        /**
         * Accepts only relative, non-blank paths with no backslash or colon and no blank, "." or
         * ".." segment.
         */
        fun safePath(path: String): Boolean = path.isNotBlank() && !path.startsWith('/') &&
            !path.contains('\\') && path.split(*charArrayOf()).all { it.isNotBlank() && it != "." && it != ".." } &&
            !path.contains(':')

        /**
         * Closes the stream and reads it through SaveManagementTransferLimits with an 8 MiB cap
         * before parsing.
         */
        fun readProperties(input: java.io.InputStream): Properties = input.use { source ->
            SaveManagementJournal.properties(
                SaveManagementTransferLimits.input(source, 8_388_608L).readBytes(),
            )
        }
    }
}
