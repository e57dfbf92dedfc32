/*
 * Writes save entries into a zip backup and reads them back. Writing emits manifest.properties
 * (format, schema, count), then, in index order, items/N.properties, items/N.data and, when a
 * preview exists, items/N.png. Reading demands exactly that entry order and rejects anything after
 * the last item. metadata turns an Entry into item properties and entry rebuilds and validates it,
 * so the keys written by one must match the keys read by the other. Both directions charge every
 * entry against an expanded-bytes budget, and .properties entries also against a separate metadata
 * budget.
 */
package com.melravia.app

import com.melravia.app.SaveManagementModel.Kind
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object SaveManagementArchive {
    const val EXTENSION = ".melravia-backup"
    /**
     * Per-item cap of 64 MiB, applied to data and preview entries when writing and reading.
     */
    const val MAX_ITEM = 67108864
    const val DISPLAY_NAME_KEY = "displayName"
    const val NAME_TIME_KEY = "nameTime"

    data class Record(
        val entry: SaveManagementModel.Entry,
        val bytes: ByteArray,
        val preview: ByteArray? = null
    )

    /**
     * Keeps only the last path segment, with either slash style, drops control characters, trims
     * and cuts to 160 chars; for example "dir\\sub/ game\n.sav " becomes "game.sav".
     */
    fun cleanDisplayName(name: String): String =
        name.substringAfterLast('/').substringAfterLast('\\')
            .filterNot(Char::isISOControl)
            .trim()
            .take(160)

    /**
     * Name fields are always written here, with nameTime clamped so a negative value is stored as
     * "0".
     */
    fun nameMetadata(e: SaveManagementModel.Entry): Properties = Properties().apply {
        putAll(SaveTimeMetadata.fields(e))
        setProperty(DISPLAY_NAME_KEY, cleanDisplayName(e.displayName))
        setProperty(NAME_TIME_KEY, e.nameTime.coerceAtLeast(0L).toString())
        setProperty(
            "identityPending",
            e.identityPending.toString()
        )
        setProperty("originContent", e.originContent)
        setProperty("trialAllowed", e.trialAllowed.toString())
    }

    /**
     * App entries store only the cleaned name and raw nameTime; other entries take the full
     * nameMetadata set, whose time fields overwrite the identical ones already put.
     */
    fun metadata(e: SaveManagementModel.Entry): Properties = Properties().apply {
        putAll(SaveTimeMetadata.fields(e))
        putOptional("id", e.id)
        putOptional("game", e.game)
        putOptional("name", e.gameName)
        putOptional("romHash", e.romHash)
        putOptional("kind", e.kind.name)
        putOptional("number", e.number)
        putOptional("time", e.time)
        putOptional("content", e.content)
        putOptional("source", e.source)
        putOptional("issue", e.issue)
        putOptional("coreId", e.coreId)
        putOptional("size", e.size)
        // removedReason is written only when removedAt is set.
        e.removedAt?.let { removedAt ->
            putOptional("removedAt", removedAt)
            putOptional("removedReason", e.removedReason)
        }
        if (e.app) {
            putOptional(DISPLAY_NAME_KEY, cleanDisplayName(e.displayName))
            putOptional(NAME_TIME_KEY, e.nameTime)
        } else putAll(nameMetadata(e))
        e.state?.let { state ->
            putOptional("state.id", state.assetId)
            putOptional("state.legacy", state.legacy)
            putOptional("state.schema", state.schemaVersion)
            putOptional("state.operation", state.sourceOperationId)
            state.coreBuild?.let { build ->
                putOptional("core.version", build.artifactVersion)
                putOptional("core.hash", build.buildSha256)
                putOptional("core.abi", build.abi)
                putOptional("core.schema", build.stateSchemaVersion)
            }
        }
    }

    /**
     * Null values are skipped, so the key is simply absent and entry falls back to its defaults.
     */
    private fun Properties.putOptional(key: String, value: Any?) {
        value?.let { setProperty(key, it.toString()) }
    }

    /**
     * A missing key throws IllegalStateException with a message naming the key.
     */
    private fun Properties.required(key: String): String =
        checkNotNull(getProperty(key)) { "备份清单缺少$key" }

    /**
     * Fails on bad input rather than returning a partial entry: unknown kind names throw from
     * valueOf, unparsable numbers throw NumberFormatException, and rule violations throw
     * IllegalArgumentException.
     */
    fun entry(p: Properties): SaveManagementModel.Entry {
        val kind = SaveManagementModel.Kind.valueOf(p.required("kind"))
        val number = p.required("number").toInt()
        val time = p.required("time").toLong()
        // content must be exactly 64 lowercase hex chars; an uppercase digest is rejected.
        require(time >= 0L && p.required("content").matches(Regex("[0-9a-f]{64}")))
        val content = p.required("content")
        // Numbering rules by kind: MANUAL and SAV_COPY need a positive number, SAV and AUTO need
        // 0.
        require((kind !in setOf(Kind.MANUAL, Kind.SAV_COPY)) || number > 0)
        val coreId = p.getProperty("coreId", "")
        // SAV and SAV_COPY must carry no coreId, while AUTO and MANUAL need a non-empty one of
        // letters, digits, '.', '_' or '-'.
        if (kind == Kind.SAV || kind == Kind.SAV_COPY) require(coreId.isEmpty()) { "游戏内存档目标无效" }
        require(kind !in setOf(Kind.SAV, Kind.AUTO) || number == 0) { "存档目标编号无效" }
        if (kind in setOf(Kind.AUTO, Kind.MANUAL)) {
            require(coreId.matches(Regex("[A-Za-z0-9._-]+"))) { "进度目标无效" }
        }
        val state = if (kind in setOf(Kind.AUTO, Kind.MANUAL)) {
            // Only AUTO and MANUAL get a state reference; its asset id falls back to the entry id
            // when state.id is absent.
            val assetId = p.getProperty("state.id", p.required("id"))
            val assetKind = if (kind == Kind.AUTO) SaveAssetKind.AUTO_STATE
                else SaveAssetKind.MANUAL_STATE
            SaveAssetRef(
                assetId = assetId,
                kind = assetKind,
                gameId = p.required("game"),
                // 快照按备份中记录的 Core Build 重建身份。
                coreBuild = p.getProperty("core.version")?.let {
                    // A core build is rebuilt only when core.version is present, and then core.abi
                    // becomes mandatory; the stored schema defaults to 1.
                    CoreBuildIdentity(
                        coreId,
                        it,
                        p.getProperty("core.hash"),
                        p.required("core.abi"),
                        installed = false,
                        stateSchemaVersion = p.getProperty("core.schema", "1").toInt()
                    )
                },
                createdAt = time,
                byteSize = p.required("size").toInt(),
                checksumSha256 = content,
                schemaVersion = p.getProperty("state.schema", "1").toInt(),
                slot = if (kind == Kind.MANUAL) number else null,
                sourceOperationId = p.getProperty("state.operation"),
                legacy = p.getProperty("state.legacy", "false").toBoolean()
            )
        } else null
        // removedReason falls back to a "reason" key and then to a fixed text, and timeOrigin is
        // told whether the state is non-legacy with a core build.
        return SaveManagementModel.Entry(
            id = p.required("id"), game = p.required("game"), kind = kind, number = number,
            time = time, content = content, source = p.getProperty("source", ""), issue = p.getProperty("issue", ""),
            coreId = coreId, state = state, romHash = p.getProperty("romHash"), gameName = p.getProperty("name", p.required("game")), size = p.required("size").toLong(),
            displayName = cleanDisplayName(p.getProperty(DISPLAY_NAME_KEY, "")),
            // 名称时间缺失、无法解析或为负时回退为存档时间。
            nameTime = p.getProperty(NAME_TIME_KEY)?.toLongOrNull()?.takeIf { it >= 0L } ?: time,
            identityPending = SaveImportProtection.pending(p),
            originContent = p.getProperty("originContent", ""),
            trialAllowed = p.getProperty("trialAllowed") == "true",
            removedAt = p.getProperty("removedAt")?.toLong(),
            removedReason = p.getProperty("removedReason", p.getProperty("reason", "已删除")),
            timeOrigin = SaveTimeMetadata.archiveOrigin(p, state != null && !state.legacy && state.coreBuild != null, time),
            originLocation = SaveTimeMetadata.cleanSource(p.getProperty("displaySource", ""))
        )
    }

    /**
     * Holds every record in memory before writing.
     */
    fun encode(records: List<Record>, output: OutputStream) =
        encodeEach(records.size, records.asSequence(), output)

    /**
     * The sequence map is lazy, so read runs for one entry at a time while the archive is being
     * written.
     */
    fun encodeEntries(
        entries: List<SaveManagementModel.Entry>,
        output: OutputStream,
        read: (SaveManagementModel.Entry) -> Record
    ) = encodeEach(entries.size, entries.asSequence().map(read), output)

    internal fun encodeEach(
        count: Int,
        records: Sequence<Record>,
        output: OutputStream,
        limits: SaveManagementTransferLimits.Limits = SaveManagementTransferLimits.Limits()
    ) {
        // count is fixed up front and written into the manifest, so the sequence must yield
        // exactly that many records.
        require(count in 1..limits.items) { SaveManagementTransferLimits.exceeded() }
        val budget = SaveManagementTransferLimits.Budget(limits.expandedBytes)
        val metadataBudget = SaveManagementTransferLimits.Budget(limits.metadataBytes)
        ZipOutputStream(SaveManagementTransferLimits.output(output, limits.fileBytes)).use { zip ->
            val manifest = Properties().apply {
                setProperty("format", "melravia-backup")
                setProperty("schema", "1")
                setProperty("count", count.toString())
            }
            // Each entry is checked against its own cap before being charged to the shared
            // budgets.
            fun add(name: String, bytes: ByteArray, limit: Int = MAX_ITEM) {
                require(bytes.size <= limit) { SaveManagementTransferLimits.exceeded() }
                budget.add(bytes.size)
                if (name.endsWith(".properties")) metadataBudget.add(bytes.size)
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
            }
            // Manifest is capped at 64 KiB and each item's properties at 256 KiB, the same caps
            // the reader uses.
            add("manifest.properties", SaveManagementJournal.encode(manifest), 65536)
            var written = 0
            records.forEachIndexed { index, record ->
                require(index < count) { SaveManagementTransferLimits.exceeded() }
                // The following check re-hashes the bytes against entry.content, so a save changed
                // since it was selected aborts the whole export with IllegalStateException.
                written++
                check(record.bytes.size <= MAX_ITEM && SaveManagementJournal.digest(record.bytes) == record.entry.content) {
                    "存档已变化或单条数据过大，请重新选择"
                }
                val itemMetadata = metadata(record.entry)
                // Storing the preview digest is what tells the reader that a png entry follows the
                // data entry.
                record.preview?.let { itemMetadata.setProperty("previewHash", SaveManagementJournal.digest(it)) }
                add("items/$index.properties", SaveManagementJournal.encode(itemMetadata), 262144)
                add("items/$index.data", record.bytes)
                record.preview?.let {
                    require(it.size <= MAX_ITEM)
                    add("items/$index.png", it)
                }
            }
            // A sequence shorter than count fails here, after the earlier entries are already
            // written.
            require(written == count)
        }
    }

    /**
     * Collects every record in memory; decodeEach delivers them one at a time instead.
     */
    fun decode(input: InputStream): List<Record> = buildList { decodeEach(input) { add(it) } }

    fun decodeEach(input: InputStream, receive: (Record) -> Unit) {
        decodeEachLimited(input, SaveManagementTransferLimits.Limits(), receive)
    }

    internal fun decodeEachLimited(
        input: InputStream,
        limits: SaveManagementTransferLimits.Limits,
        receive: (Record) -> Unit
    ) {
        // The read limit is looked up again for every zip entry, so it can shrink during a long
        // import.
        decodeEachWithReadLimit(input, limits, SaveManagementApplyMemory::currentReadLimit, receive)
    }

    internal fun decodeEachWithReadLimit(
        input: InputStream,
        limits: SaveManagementTransferLimits.Limits,
        readLimit: () -> Long,
        receive: (Record) -> Unit
    ) {
        val budget = SaveManagementTransferLimits.Budget(limits.expandedBytes)
        val metadataBudget = SaveManagementTransferLimits.Budget(limits.metadataBytes)
        ZipInputStream(SaveManagementTransferLimits.input(input, limits.fileBytes)).use { zip ->
            fun read(name: String, limit: Int): ByteArray {
                // A missing entry, a directory or a name out of the expected order all fail the
                // import.
                val entry = checkNotNull(zip.nextEntry) { "备份内容不完整，请换一份完整备份" }
                require(!entry.isDirectory && entry.name == name) { "备份文件结构无法识别或包含重复内容" }
                // The smaller of the per-entry cap and the current read limit applies, with a
                // negative limit treated as 0.
                val effectiveLimit = minOf(limit.toLong(), readLimit().coerceAtLeast(0L))
                // Streamed zip entries often report size -1, so the declared size is trusted only
                // when known; the loop below enforces the real byte count either way.
                require(entry.size < 0L || entry.size <= effectiveLimit) {
                    SaveManagementTransferLimits.exceeded()
                }
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    val read = zip.read(buffer)
                    if (read < 0) break
                    budget.add(read)
                    if (name.endsWith(".properties")) metadataBudget.add(read)
                    total += read
                    // Exceeding the per-entry cap and exceeding the read limit report different
                    // messages.
                    require(total <= limit) { "单条存档数据过大，无法导入" }
                    require(total <= effectiveLimit) { SaveManagementTransferLimits.exceeded() }
                    output.write(buffer, 0, read)
                }
                return output.toByteArray()
            }
            val manifest = SaveManagementJournal.properties(
                read("manifest.properties", 65536)
            )
            require(
                manifest.getProperty("format") == "melravia-backup" &&
                    manifest.getProperty("schema") == "1"
            ) { "不支持此备份版本" }
            // The manifest count decides how many item groups are read, and it is bounded by the
            // item limit.
            val count = manifest.getProperty("count").toInt()
            require(count in 1..limits.items) { SaveManagementTransferLimits.exceeded() }
            repeat(count) { index ->
                val metadata = SaveManagementJournal.properties(
                    read("items/$index.properties", 262144)
                )
                val entry = entry(metadata)
                val bytes = read("items/$index.data", MAX_ITEM)
                // A png entry is expected only when the metadata carries previewHash.
                val preview = metadata.getProperty("previewHash")?.let {
                    read("items/$index.png", MAX_ITEM)
                }
                // Corrupt data is not thrown: an empty payload, a size mismatch or a digest
                // mismatch marks the entry with an issue, and the record is still delivered with
                // its bytes.
                val validated = if (bytes.isEmpty() || bytes.size.toLong() != entry.size ||
                    SaveManagementJournal.digest(bytes) != entry.content
                ) {
                    entry.copy(issue = "存档损坏，请换一份完整备份")
                } else if (preview != null &&
                    SaveManagementJournal.digest(preview) != metadata.getProperty("previewHash")
                ) {
                    entry.copy(issue = "存档损坏，请换一份完整备份")
                } else {
                    entry
                }
                receive(Record(validated, bytes, preview))
            }
            // Any entry left after the counted items rejects the whole backup, though earlier
            // records have already reached receive.
            require(zip.nextEntry == null) { "备份包含清单外内容" }
        }
    }
}
