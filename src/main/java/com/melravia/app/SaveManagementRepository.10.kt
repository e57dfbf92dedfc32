package com.melravia.app

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipFile

internal class SaveManagementRepository(
    private val context: Context,
    private var catalogue: List<GameEntry>,
    private val imports: MutableList<File>,
    private val model: SaveManagementModel
) : SaveManagementModel.Storage {
    companion object {
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }

    override fun importFile(
        input: File,
        name: String,
        scope: String?,
        prepared: List<SaveManagementArchive.Record>?,
        originals: Map<String, ByteArray>,
        sourceModifiedAt: Long,
        sourceLocation: String
    ): List<SaveManagementModel.Source> {
        // A random subdirectory keeps concurrent imports from sharing files.
        val directory = File(context.cacheDir, "save-management-import/${UUID.randomUUID()}").apply { mkdirs() }
        imports += directory
        val assets = CoreRepository(context)
        val result = ArrayList<SaveManagementModel.Source>()
        var nextManual = 0
        try {
            fun importRecord(
                record: SaveManagementArchive.Record,
                binding: ByteArray? = null,
                migration: SaveMigrationFormat.Decoded? = null,
                selectedGame: String? = null
            ) {
                    if (record.state == null) {
                        // A state-less save must be at most 2 MiB and exactly the RAM size
                        // GbaSaveImage implies for that length, or exactly 16 bytes; state
                        // payloads may be any size from 1 byte to 2 MiB.
                        require(record.bytes.size <= 2 * 1024 * 1024 && GbaSaveImage.implied(record.bytes.size).ram == record.bytes.size || record.bytes.size == 16)
                    } else require(record.bytes.size in 1..2 * 1024 * 1024)
                    val resolved = if (record.state == null) {
                        // A selected game only overrides matching when its id is in the catalogue;
                        // otherwise the best-match search decides.
                        selectedGame?.let { id -> catalogue.firstOrNull { it.id == id }?.let { SaveManagementModel.Target.Game(record.entry.copy(gameId = id, gameName = it.displayTitle), it, record.bytes, it.displayTitle, it.fileSize) } }
                            ?: bestTarget(catalogue, record.entry.gameId, record.entry.gameName, record.entry.sha256, record.number, record.source.toUri().lastPathSegment, firmwareId(context))
                    } else null
                    val room = resolved.room(record.state == null, record.bytes.size)
                    val path = room?.path.orEmpty()
                    val binary = room?.resolved
                    val identity = room?.identity
                    val call = if (record.state == null) SaveManagementJournal.import(context.filesDir, catalogue, record.entry.gameId, record, binary, identity, path, SaveManagementJournal.SAV_NODE, SaveManagementJournal.digest(record.bytes)) else SaveManagementJournal.import(context.filesDir, catalogue, record.entry.gameId, record, null, null, null)
                    // These three statuses abort the whole import with a localized message; every
                    // other status is accepted.
                    when (call.status.name) {
                        "CONFLICT" -> throw IllegalArgumentException(UiStrings.get(context, R.string.save_import_conflict).toString())
                        "UNSUPPORTED" -> throw IllegalArgumentException(UiStrings.get(context, R.string.save_migration_format_unsupported).toString())
                        "UNSAFE_TARGET" -> throw IllegalArgumentException(UiStrings.get(context, R.string.save_import_wrong_game).toString())
                    }
                    val entry = record.entry.copy(status = call.status, gameName = record.entry.gameName.ifBlank { resolved?.gameName ?: call.gameName }, sizeBytes = call.sizeBytes, sha256 = call.sha256.ifBlank { call.sourceSha256 })
                    result += SaveManagementModel.Source(entry, directory, assets.saveFile(record.entry.gameId), cloudBytes = binding, targetSha256 = identity?.sha256.orEmpty(), targetSize = identity?.sizeBytes ?: 0, saveWrapper = binding, saveWrapperMigration = migration, targetPath = path, byteLoader = assets.saveBytes(record.entry.gameId, binary?.file, record.state != null, identity?.sha256, identity?.sizeBytes))
            }
            if (prepared != null) {
                // Prepared records skip parsing of input; the original bytes, looked up by entry
                // id, become the cloud and wrapper binding.
                prepared.forEach { importRecord(it, originals[it.entry.id]) }
                return result
            }
            if (isRawSave(input)) {
                val raw = readLimited(input, 2 * 1024 * 1024)
                val migration = decodeMigration(raw)
                val rawRtc = File(input.path + ".rtc")
                val nativeBytes = if (rawRtc.isFile) {
                    val clock = readLimited(rawRtc, 16)
                    require(GbaSaveImage.validRtc(clock)) { UiStrings.get(context, R.string.save_migration_format_unsupported).toString() }
                    val parts = GbaSaveImage.parse(migration.bytes) ?: throw IllegalStateException(UiStrings.get(context, R.string.save_migration_format_unsupported).toString())
                    parts.rtc?.let { embedded -> require(embedded.contentEquals(clock)) { UiStrings.get(context, R.string.save_source_changed).toString() } }
                    // A ".rtc" sidecar must be a valid clock and must equal any clock already
                    // embedded in the save; the RAM is then re-encoded with the sidecar clock
                    // attached.
                    GbaSaveImage.Parts(parts.ram, clock).encode()
                } else migration.bytes
                // An explicit scope wins even when it matches no catalogue entry. The target is
                // then null and the record's game id falls back to the scope string.
                val target = if (scope != null) catalogue.firstOrNull { it.id == scope } else suggest(nativeBytes, name, code = migration.code, title = migration.title)
                val sourceTime = SaveTimeMetadata.file(sourceModifiedAt)
                importRecord(SaveManagementArchive.Record(SaveManagementModel.Entry("external", target?.id ?: scope.orEmpty(), SaveManagementModel.Kind.SAV, 0, sourceTime.value, SaveManagementJournal.digest(nativeBytes), gameName = target?.displayTitle.orEmpty(), sizeBytes = nativeBytes.size.toLong(), sourceDisplayName = SaveManagementArchive.cleanDisplayName(name), timeOrigin = sourceTime.origin, timeSourceLabel = SaveTimeMetadata.cleanSource(sourceLocation)), nativeBytes), raw, migration, scope)
                return result
            }
            // A zip with manifest.json but without manifest.properties is a legacy save package.
            val legacyExtension = ZipFile(input).use { zip -> zip.getEntry("manifest.json") != null && zip.getEntry("manifest.properties") == null }
            if (legacyExtension) {
                // The size check comes before the read, so an empty package or one above 64 MiB is
                // rejected without loading it.
                require(input.length() in 1..64L * 1024L * 1024L)
                val legacy = MelraViaSavePackageCodec.decode(readLimited(input, 64 * 1024 * 1024))
                // A game matches by id, or by ROM hash compared case-insensitively when the
                // manifest has one.
                val target = catalogue.firstOrNull { it.id == legacy.manifest.gameId || !legacy.manifest.romSha256.isNullOrBlank() && it.sha256.equals(legacy.manifest.romSha256, ignoreCase = true) }
                val gameId = target?.id ?: legacy.manifest.gameId
                var nextManualSlot = (model.entries(gameId).filter { it.kind == SaveManagementModel.Kind.MANUAL }.map(SaveManagementModel.Entry::number) + legacy.states.mapNotNull { it.ref.slot }).maxOrNull() ?: 0
                val savePartition = SaveManagementArchive.Record(SaveManagementModel.Entry("legacy-sav", gameId, SaveManagementModel.Kind.SAV, 0, legacy.manifest.createdAt, SaveManagementJournal.digest(legacy.saveRam), sha256 = legacy.manifest.romSha256, gameName = target?.displayTitle ?: legacy.manifest.gameId, sizeBytes = legacy.saveRam.size.toLong()), legacy.saveRam)
                val legacyStates = legacy.states.map { state ->
                    val stateRef = state.ref
                    // Quick states become manual states, reusing the slot of an earlier import of the same state.
                    val routedRef = if (stateRef.kind == SaveAssetKind.QUICK_STATE) {
                        val marker = "legacy-quick-import:${stateRef.assetId}"
                        // Reusing the marker's slot makes a repeat import of the same quick state
                        // land in the same manual slot. New slots count up from the highest manual
                        // number already present or claimed by the package: existing 3 and package
                        // slot 5 give 6, then 7. addExact throws rather than wrap.
                        val assigned = model.entries(gameId).firstOrNull { it.state?.sourceOperationId == marker }?.number ?: Math.addExact(nextManualSlot, 1).also { nextManualSlot = it }
                        stateRef.copy(kind = SaveAssetKind.MANUAL_STATE, slot = assigned, sourceOperationId = marker)
                    } else stateRef
                    val kind = if (routedRef.kind == SaveAssetKind.AUTO_STATE) SaveManagementModel.Kind.AUTO else SaveManagementModel.Kind.MANUAL
                    SaveManagementArchive.Record(SaveManagementModel.Entry(routedRef.assetId, gameId, kind, routedRef.slot ?: 0, routedRef.createdAt, routedRef.checksumSha256, coreId = routedRef.coreBuild?.coreId.orEmpty(), state = routedRef, sha256 = legacy.manifest.romSha256, gameName = target?.displayTitle ?: legacy.manifest.gameId, sizeBytes = state.bytes.size.toLong()), state.bytes)
                }
                (listOf(savePartition) + legacyStates).forEach { importRecord(it) }
                return result
            }
            // Anything else is read as an archive, and each record is imported as soon as it is
            // decoded.
            FileInputStream(input).use { stream -> SaveManagementArchive.decodeEach(stream) { record -> importRecord(record) } }
            return result
        } catch (ex: Exception) {
            // On any failure, the loose files, the directory and its entry in imports are removed
            // before rethrowing, so no partial import stays listed.
            directory.listFiles()?.forEach { if (it.isFile) it.delete() }
            directory.delete()
            imports -= directory
            throw ex
        }
    }

}
