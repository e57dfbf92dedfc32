package com.melravia.app

import android.content.Context
import java.io.File
import java.nio.file.Files
import kotlin.text.Charsets
import org.json.JSONObject

internal class SaveManagementRepository(
    private val context: Context,
    private val root: File,
    private var availableGames: List<GameEntry>,
    private val imports: MutableList<File>,
    private val importedProgress: MutableMap<String, Pair<String, String>>,
) : SaveManagementModel.Storage {

    override fun games() = availableGames.map {
        SaveManagementModel.Game(it.id, it.displayTitle, it.sha256)
    }

    override fun snapshot(): SaveManagementModel.Snapshot = snapshotForBackup(null)

    private fun parseState(raw: ByteArray): SaveAssetRef {
        val json = JSONObject(raw.toString(Charsets.UTF_8))
        val coreJson = json.optJSONObject("core")
        val identity = coreJson?.let {
            CoreBuildIdentity(
                coreId = it.getString("coreId"),
                artifactVersion = it.getString("artifactVersion"),
                buildSha256 = if (it.isNull("buildSha256")) {
                    null
                } else {
                    // A blank build hash is read the same as an explicit null.
                    it.optString("buildSha256").takeIf(String::isNotBlank)
                },
                abi = it.getString("abi"),
                installed = it.optBoolean("installed", false),
                stateSchemaVersion = it.optInt("stateSchemaVersion", 1),
            )
        }
        // A missing or zero slot reads back as null, since stateJson writes a null slot as JSON
        // null, which optInt returns as 0.
        return SaveAssetRef(
            assetId = json.getString("assetId"),
            kind = SaveAssetKind.valueOf(json.getString("kind")),
            gameId = json.getString("gameId"),
            coreBuild = identity,
            createdAt = json.getLong("createdAt"),
            byteSize = json.getInt("byteSize"),
            checksumSha256 = json.getString("checksumSha256"),
            schemaVersion = json.optInt("schemaVersion", 1),
            slot = json.optInt("slot").takeIf { it > 0 },
            sourceOperationId = if (json.isNull("sourceOperationId")) {
                null
            } else {
                json.optString("sourceOperationId").takeIf(String::isNotBlank)
            },
            legacy = json.optBoolean("legacy", false),
        )
    }

    private fun stateJson(ref: SaveAssetRef) = JSONObject().apply {
        put("schemaVersion", ref.schemaVersion)
        put("assetId", ref.assetId)
        put("kind", ref.kind.name)
        put("gameId", ref.gameId)
        put("createdAt", ref.createdAt)
        put("byteSize", ref.byteSize)
        put("checksumSha256", ref.checksumSha256)
        // JSONObject.NULL keeps the key present; putting a Kotlin null would remove the key
        // instead.
        put("slot", ref.slot ?: JSONObject.NULL)
        put("legacy", ref.legacy)
        put("sourceOperationId", ref.sourceOperationId ?: JSONObject.NULL)
        ref.coreBuild?.let {
            put("core", JSONObject().apply {
                put("coreId", it.coreId)
                put("artifactVersion", it.artifactVersion)
                put("buildSha256", it.buildSha256 ?: JSONObject.NULL)
                put("abi", it.abi)
                put("installed", it.installed)
                put("stateSchemaVersion", it.stateSchemaVersion)
            })
        }
    }.toString().toByteArray(Charsets.UTF_8)

    private fun directory(game: String) = File(root, "sessions/${game.safe()}")

    /**
     * Always uses '/', matching the split in file().
     */
    private fun relative(f: File) = f.relativeTo(root).invariantSeparatorsPath

    // Paths prefixed with "@cache/" resolve under the cache directory; traversal segments and symlinks are rejected.
    private fun file(path: String): File {
        val cacheRoot = if (path.startsWith("@cache/")) context.cacheDir else root
        val unnamespaced = path.removePrefix("@cache/")
        // Splitting on '/' turns a leading, trailing or doubled slash into a blank segment, so
        // absolute and empty paths fail here with IllegalArgumentException.
        require(unnamespaced.split('/').none { it == ".." || it == "." || it.isBlank() })
        return File(cacheRoot, unnamespaced).also { target ->
            require(target.canonicalFile.toPath().startsWith(cacheRoot.canonicalFile.toPath()))
            // The canonical check above follows links, so each level from the target up to the
            // chosen root is also checked for being a symlink itself.
            var cursor: File? = target
            while (cursor != null && cursor != cacheRoot) {
                require(!Files.isSymbolicLink(cursor.toPath()))
                cursor = cursor.parentFile
            }
        }
    }

    /**
     * Every character outside letters, digits, '.', '_' and '-' becomes '_', so "My Game/2" maps
     * to "My_Game_2"; a blank id becomes "game".
     */
    private fun String.safe() = replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "game" }

    fun discardImport() {
        imports.forEach { file ->
            if (file.canonicalFile.parentFile == File(context.cacheDir, "save-management-import").canonicalFile) {
                // Only entries directly inside the import cache directory are emptied; nested
                // directories and symlinks stay, so the delete below returns false for them.
                file.listFiles().orEmpty().forEach {
                    if (it.isFile && !Files.isSymbolicLink(it.toPath())) it.delete()
                }
            }
            file.delete()
        }
        // Both collections are cleared even when a delete failed.
        imports.clear()
        importedProgress.clear()
    }
}
