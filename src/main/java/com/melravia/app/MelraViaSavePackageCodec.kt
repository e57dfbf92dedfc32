package com.melravia.app

import java.util.zip.ZipInputStream
import org.json.JSONObject

/**
 * Reads a save package: a zip holding manifest.json, the save RAM as save.sav and each carried
 * state as states/N.state, described by the N-th object of the manifest's "states" array.
 */
object MelraViaSavePackageCodec {
    private const val MANIFEST_ENTRY = "manifest.json"
    private const val SAVE_RAM_ENTRY = "save.sav"

    fun decode(bytes: ByteArray): MelraViaSavePackage {
        val entries = linkedMapOf<String, ByteArray>()
        ZipInputStream(bytes.inputStream()).use { zip ->
            // A repeated entry name would let two different payloads claim one place.
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }
                .forEach { require(entries.put(it.name, zip.readBytes()) == null) { "重复的存档包内容" } }
        }
        val json = JSONObject(String(requireNotNull(entries[MANIFEST_ENTRY]) { "存档包缺少清单" }, Charsets.UTF_8))
        val manifest = MelraViaSaveManifest(
            schemaVersion = json.optInt("schemaVersion", 2),
            appVersion = json.getString("appVersion"),
            createdAt = json.getLong("createdAt"),
            gameId = json.getString("gameId"),
            romSha256 = json.optText("romSha256"),
            exportCoreId = json.optText("exportCoreId"),
            exportCoreVersion = json.optText("exportCoreVersion"),
            saveRamSize = json.getInt("saveRamSize"),
            saveRamSha256 = json.getString("saveRamSha256"),
            stateCount = json.optInt("stateCount", 0),
        )
        val saveRam = requireNotNull(entries[SAVE_RAM_ENTRY]) { "存档包缺少游戏存档" }
        require(saveRam.size == manifest.saveRamSize && saveRam.sha256().equals(manifest.saveRamSha256, ignoreCase = true)) { "存档包内容已损坏" }
        val refs = json.optJSONArray("states")
        val states = (0 until (refs?.length() ?: 0)).map { index ->
            val ref = refs!!.getJSONObject(index)
            val core = ref.optJSONObject("core")?.let {
                CoreBuildIdentity(it.getString("coreId"), it.getString("artifactVersion"), it.optText("buildSha256"),
                    it.getString("abi"), it.optBoolean("installed", true), it.optInt("stateSchemaVersion", 1))
            }
            StoredSaveAsset(
                SaveAssetRef(ref.getString("assetId"), SaveAssetKind.valueOf(ref.getString("kind")), ref.getString("gameId"),
                    core, ref.getLong("createdAt"), ref.getInt("byteSize"), ref.getString("checksumSha256"),
                    ref.optInt("schemaVersion", 1), ref.optInt("slot", 0).takeIf { it > 0 },
                    ref.optText("sourceOperationId"), ref.optBoolean("legacy", false)),
                requireNotNull(entries["states/$index.state"]) { "存档包缺少进度" },
            )
        }
        return MelraViaSavePackage(manifest, saveRam, states)
    }

    // Same game by id, or by ROM hash when the package records one.
    fun matchesGame(manifest: MelraViaSaveManifest, game: GameIdentity): Boolean =
        manifest.gameId == game.gameId ||
            !manifest.romSha256.isNullOrBlank() && manifest.romSha256.equals(game.sha256, ignoreCase = true)

    private fun JSONObject.optText(key: String): String? = optString(key).takeIf { !isNull(key) && it.isNotBlank() }
}
