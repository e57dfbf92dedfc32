package com.melravia.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Properties
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Reading a SAV that fails adds its game id to blockedGames, which the caller shares.
 */
class SaveManagementRepository(
    private val context: Context,
    private val blockedGames: MutableSet<String>
) : SaveManagementModel.Storage {
    companion object {
        /**
         * Journal recovery runs against filesDir and passes its IOException on to the caller.
         */
        @Throws(IOException::class)
        fun recover(context: Context) {
            SaveManagementJournal(context.filesDir).recover()
        }
    }

    private fun rememberSnapshot(
        repository: SaveManagementRepository,
        files: LinkedHashMap<String, String>,
        slotMtimes: LinkedHashMap<String, Map<String, String>>,
        slotKey: Ref.ObjectRef<String>,
        file: File
    ) = if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
        // A file that exists but cannot be hashed is recorded with an empty hash rather than
        // skipped. Links are checked without being followed.
        recordSnapshot(files, slotMtimes, slotKey, repository.relative(file), runCatching { repository.streamHash(repository.file(repository.relative(file))) }.getOrNull().orEmpty())
    } else Unit

    private fun includedInSnapshot(
        requested: SaveManagementModel.RecoveryScope?,
        kind: SaveManagementModel.Kind
    ): Boolean = requested == null || requested.family == if (kind == SaveManagementModel.Kind.SAV_COPY) SaveManagementModel.Kind.SAV else kind

    private fun readSnapshotEntry(
        slotKey: Ref.ObjectRef<String>,
        entry: GameEntry,
        repository: SaveManagementRepository,
        file: File,
        files: LinkedHashMap<String, String>,
        slotMtimes: LinkedHashMap<String, Map<String, String>>,
        stateFile: File,
        kind: SaveManagementModel.Kind,
        slot: Int = 0,
        mode: String = "",
        manifestFile: File? = null
    ): SaveManagementModel.Entry {
        // This must run before any rememberSnapshot call, because every file recorded below is
        // filed under this entry's scope key.
        slotKey.element = SaveManagementModel.RecoveryScope(entry.id, kind).key
        // The manifest is recorded before the state is read, so it appears in the snapshot even
        // when the state read fails.
        manifestFile?.let { rememberSnapshot(repository, files, slotMtimes, slotKey, it) }
        val bytes = runCatching {
            // Size caps are per kind. SAV and SAV_COPY allow 128 * 1024 + 16 = 131088 bytes, and
            // states allow 64 * 1024 * 1024 = 67108864 bytes.
            val max = if (kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY)) 128 * 1024 + 16 else 64 * 1024 * 1024
            repository.readLimited(repository.file(repository.relative(stateFile)), max)
        }.getOrElse {
            // An unreadable state is still recorded so the snapshot lists it. Only an original SAV
            // blocks the game; a failed SAV_COPY does not.
            rememberSnapshot(repository, files, slotMtimes, slotKey, stateFile)
            val originalCopyFailed = kind == SaveManagementModel.Kind.SAV
            if (originalCopyFailed) repository.blockedGames += entry.id
            // The fallback entry has a null digest and zero time, and its size is taken from the
            // file length instead of the bytes read.
            return SaveManagementModel.Entry(repository.relative(stateFile), entry.id, kind, slot, 0L, null, null, UiStrings.get(repository.context, R.string.save_integrity_failed), repository.relative(stateFile), mode, null, entry.sha256, entry.displayTitle, stateFile.length())
        }
        val digest = SaveManagementJournal.digest(bytes)
        recordSnapshot(files, slotMtimes, slotKey, repository.relative(stateFile), digest)

        var timeProperties: Properties? = null
        var nameTime: Long? = null
        // An empty integrityMessage means the entry has no problem; an empty save is flagged at
        // once.
        var integrityMessage = if (bytes.isEmpty()) "存档损坏，请保留备份" else ""
        val requiresSidecar = kind in listOf(SaveManagementModel.Kind.SAV, SaveManagementModel.Kind.SAV_COPY)
        var entryDisplayName = ""
        var entryMode = ""
        var manifest: SaveAssetRef? = null
        var saveRamTime: Long? = null
        var displaySource = ""
        var writtenAt = 0L
        if (requiresSidecar) {
            if (GbaSaveImage.parse(bytes) == null) {
                integrityMessage = "存档损坏或格式无法识别"
            }
            if (kind == SaveManagementModel.Kind.SAV && manifestFile != null && manifestFile.isFile) {
                val recorded = runCatching {
                    val record = SaveRamManifestPolicy.decode(repository.readLimited(repository.file(repository.relative(manifestFile)), 1024 * 1024))
                    // The manifest time is used only when the game id, size and checksum
                    // (case-insensitive) all match; otherwise the save is marked as failing
                    // integrity.
                    require(
                        record.gameId == entry.id &&
                            record.byteSize == bytes.size.toLong() &&
                            record.checksumSha256.equals(digest, true)
                    )
                    record.writtenAt
                }
                if (recorded.isSuccess) {
                    writtenAt = recorded.getOrThrow()
                    saveRamTime = writtenAt
                } else {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                }
            }
        } else if (manifestFile != null && manifestFile.isFile) {
            val loaded = runCatching {
                val raw = repository.readLimited(repository.file(repository.relative(manifestFile)), 1024 * 1024)
                repository.parseState(raw) to JSONObject(String(raw, Charsets.UTF_8))
            }
            val parsed = loaded.getOrNull()
            if (parsed != null) {
                val (stateManifest, json) = parsed
                manifest = stateManifest
                entryMode = json.optString("managementSource", "")
                entryDisplayName = SaveManagementArchive.cleanDisplayName(json.optString("displayName", ""))
                displaySource = SaveTimeMetadata.cleanSource(json.optString("displaySource", ""))
                timeProperties = if (json.has("displayTimeOrigin")) {
                    Properties().apply {
                        setProperty("displayTimeOrigin", json.optString("displayTimeOrigin"))
                        setProperty("displayTime", stateManifest.createdAt.toString())
                        setProperty("displayTimeContent", digest)
                    }
                } else null
                val manifestName = if (kind == SaveManagementModel.Kind.AUTO) SaveAssetKind.AUTO_STATE else SaveAssetKind.MANUAL_STATE
                val manifestMode = if (kind == SaveManagementModel.Kind.MANUAL) slot else null
                if (stateManifest.gameId == entry.id &&
                    stateManifest.byteSize == bytes.size.toLong() &&
                    stateManifest.checksumSha256.equals(digest, true) &&
                    stateManifest.kind == manifestName
                ) {
                    // Only a MANUAL state must carry its slot; every other kind must have a null
                    // slot.
                    if (stateManifest.slot != manifestMode) {
                        integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                    }
                } else {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_integrity_failed)
                }
            }
            // A manifest that cannot be read or parsed replaces any earlier message with the
            // invalid-manifest text.
            if (loaded.isFailure) {
                integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
            }
        }

        // contentIdentity is SaveContentIdentity.of(bytes) for SAV kinds and the plain digest for
        // states.
        var sidecarBinding = ""
        var identitySidecarPending = false
        if (kind == SaveManagementModel.Kind.SAV_COPY) {
            // A copied save keeps its metadata in "<slot>.properties" beside the copy.
            val sidecarFile = File(stateFile.parentFile, "$slot.properties").takeIf { it.isFile }
            if (sidecarFile != null) {
                rememberSnapshot(repository, files, slotMtimes, slotKey, sidecarFile)
                val loaded = runCatching {
                    SaveManagementJournal.properties(repository.readLimited(repository.file(repository.relative(sidecarFile)), 1024 * 1024))
                }
                val sidecar = loaded.getOrNull()
                if (sidecar != null) {
                    timeProperties = sidecar
                    displaySource = SaveTimeMetadata.cleanSource(sidecar.getProperty("displaySource", ""))
                    sidecar.getProperty("time")?.toLongOrNull()?.let { writtenAt = it }
                    entryMode = sidecar.getProperty("source", "")
                    entryDisplayName = SaveManagementArchive.cleanDisplayName(sidecar.getProperty("displayName", ""))
                    nameTime = sidecar.getProperty("nameTime")?.toLongOrNull()?.takeIf { it >= 0L }
                    SaveImportProtection.pending(sidecar)
                    sidecarBinding = sidecar.getProperty("originContent", "")
                    sidecar.getProperty("trialAllowed") == "true"
                    identitySidecarPending = sidecar.containsKey("identityPending")
                }
                if (loaded.isFailure) {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
                }
            }
        }
        if (kind == SaveManagementModel.Kind.SAV) {
            val sidecarFile = File(file, "game.sav.properties")
            // This records nothing when the sidecar is absent, because rememberSnapshot skips
            // missing files.
            rememberSnapshot(repository, files, slotMtimes, slotKey, sidecarFile)
            if (sidecarFile.isFile) {
                val loaded = runCatching {
                    SaveManagementJournal.properties(repository.readLimited(repository.file(repository.relative(sidecarFile)), 1024 * 1024))
                }
                val sidecar = loaded.getOrNull()
                if (sidecar != null) {
                    timeProperties = sidecar
                    displaySource = SaveTimeMetadata.cleanSource(sidecar.getProperty("displaySource", ""))
                    entryDisplayName = SaveManagementArchive.cleanDisplayName(sidecar.getProperty("displayName", ""))
                    nameTime = sidecar.getProperty("nameTime")?.toLongOrNull()?.takeIf { it >= 0L }
                    SaveImportProtection.pending(sidecar)
                    sidecarBinding = sidecar.getProperty("originContent", "")
                    sidecar.getProperty("trialAllowed") == "true"
                    identitySidecarPending = sidecar.containsKey("identityPending")
                }
                if (loaded.isFailure) {
                    integrityMessage = UiStrings.get(repository.context, R.string.save_manifest_invalid)
                }
            }
        }
        if (requiresSidecar) {
            val identity = repository.identity(entry, bytes)
            val identityMessage = repository.identityProblem(identity).takeIf { it.isNotEmpty() }
            // An identity problem overrides any earlier integrity or manifest message.
            if (identityMessage != null) integrityMessage = identityMessage
            if (!identitySidecarPending) identity.decision == GbaSaveIdentity.Decision.MATCH
        }
        // For SAV kinds manifest stays null, so their writtenAt comes from the sidecar or stays 0.
        if (manifest != null) {
            writtenAt = manifest.createdAt
        } else if (kind == SaveManagementModel.Kind.MANUAL) {
            val timestamp = runCatching {
                // This reads at most 64 bytes from "slots/<mode>.slot<slot>.timestamp". Text that
                // is not a number leaves writtenAt unchanged.
                String(repository.readLimited(repository.file(repository.relative(File(file, "slots/$mode.slot$slot.timestamp"))), 64), Charsets.UTF_8).toLongOrNull()
            }.getOrNull()
            if (timestamp != null) writtenAt = timestamp
        }
        // SAV kinds take their time only from a matching manifest (saveRamTime), never from
        // writtenAt.
        val resolvedTime = if (requiresSidecar) {
            SaveTimeMetadata.current(digest, saveRamTime, timeProperties)
        } else if (timeProperties != null) {
            SaveTimeMetadata.current(digest, writtenAt, timeProperties)
        } else {
            // Without time properties, the origin is CONTENT only for a non-legacy manifest with
            // no integrity message and a positive time. Negative times are clamped to 0.
            SaveTimeMetadata.Stamp(
                writtenAt.coerceAtLeast(0L),
                if (manifest != null && !manifest.legacy && integrityMessage.isEmpty() && writtenAt > 0L) {
                    SaveTimeMetadata.Origin.CONTENT
                } else SaveTimeMetadata.Origin.UNKNOWN
            )
        }
        return SaveManagementModel.Entry(
            repository.relative(stateFile),
            entry.id,
            kind,
            slot,
            resolvedTime.value,
            digest,
            entryMode,
            integrityMessage,
            repository.relative(stateFile),
            mode,
            manifest,
            entry.sha256,
            entry.displayTitle,
            bytes.size.toLong(),
            entryDisplayName,
            nameTime ?: writtenAt.coerceAtLeast(0L),
            false,
            sidecarBinding,
            false,
            contentIdentity = if (requiresSidecar) SaveContentIdentity.of(bytes) else digest,
            timeOrigin = resolvedTime.origin,
            displaySource = displaySource
        )
    }

}
