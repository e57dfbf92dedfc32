/*
 * Manages GBA controller skins kept as folders under the app's files directory: importing zip
 * archives from a Uri, validating and parsing their info.json, and listing or deleting the
 * installed folders. An import streams the archive into a hidden staging folder while hashing it,
 * then extracts only info.json and image or PDF entries within count and size limits. It parses
 * the result, writes a manifest, and renames the staging folder into a folder named from a hash of
 * the skin identifier, holding any earlier copy as a backup until that rename succeeds. Parsing
 * walks device, display-type and orientation nodes and turns mapping-space frames into fractions
 * of the mapping size. all() and find() instead map FullscreenTheme entries through
 * FullscreenSkin.skin with the same root.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject

internal class DeltaSkinRepository(private val context: Context) {
    /**
     * Every skin folder is a direct child of root; names starting with a dot are staging or backup
     * folders, which installed() and removeLegacySkins skip.
     */
    private val root = File(context.filesDir, "skins/GBA")

    fun all(): List<DeltaSkinPackage> = FullscreenTheme.all.map { FullscreenSkin.skin(root, it) }

    /**
     * An unknown or null identifier falls back to the first theme, so first() throws if
     * FullscreenTheme.all is empty.
     */
    fun find(identifier: String?): DeltaSkinPackage {
        val theme = FullscreenTheme.find(identifier)
        return FullscreenSkin.skin(root, theme ?: FullscreenTheme.all.first())
    }

    /**
     * Only cleans out folders not marked as user-installed; it installs nothing and so always
     * reports an empty list.
     */
    fun ensureBundledSkins(): List<DeltaSkinInstallResult> {
        removeLegacySkins()
        return emptyList()
    }

    fun removeLegacySkins() {
        // Only direct, non-dot children of root are removed, and skins installed from files are
        // kept. A symlinked directory whose canonical target lies elsewhere has a different parent
        // and is skipped.
        root.listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") && it.canonicalFile.parentFile == root.canonicalFile }
            .filter { !isUserInstalled(it) }
            .forEach { it.deleteRecursively() }
    }

    /**
     * True only when the manifest exists, parses, and has "bundled" set to false; a manifest
     * without that key counts as bundled, and unreadable or malformed manifests give false, so
     * removeLegacySkins deletes those folders.
     */
    private fun isUserInstalled(directory: File): Boolean = runCatching {
        val manifest = File(directory, MANIFEST)
        manifest.isFile && !JSONObject(manifest.readText(Charsets.UTF_8)).optBoolean("bundled", true)
    }.getOrDefault(false)

    /**
     * Imports are written with bundled = false, which is what makes isUserInstalled keep them; a
     * null stream from the resolver becomes a DeltaSkinException.
     */
    fun install(uri: Uri): DeltaSkinInstallResult {
        val displayName = queryDisplayName(uri) ?: "imported.deltaskin"
        return context.contentResolver.openInputStream(uri)?.use { installArchive(it, displayName, bundled = false) }
            ?: throw DeltaSkinException("无法读取皮肤文件")
    }

    private fun installArchive(input: InputStream, displayName: String, bundled: Boolean): DeltaSkinInstallResult {
        root.mkdirs()
        // Staging lives inside root so the final renameTo stays within one directory, and its dot
        // prefix keeps a half-built import out of installed() and removeLegacySkins.
        val staging = File(root, ".install-${UUID.randomUUID()}").also { it.mkdirs() }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val archive = File(staging, SOURCE_ARCHIVE)
            // The hash is fed in the same pass that copies, so it covers exactly the bytes written
            // to disk.
            copyArchive(input, archive, digest)
            extractArchive(archive, staging)
            val parsed = parseDirectory(staging)
            val warnings = compatibilityWarnings(parsed)
            // The manifest stores the SHA-256 as lowercase hex, two characters per byte (64 in
            // all), with the import time in epoch milliseconds.
            JSONObject()
                .put("sourceFileName", displayName)
                .put("sourceSha256", digest.digest().joinToString("") { "%02x".format(it) })
                .put("installedAt", System.currentTimeMillis())
                .put("bundled", bundled)
                .also { File(staging, MANIFEST).writeText(it.toString(2), Charsets.UTF_8) }
            // The raw archive is removed before the move, so only extracted files and the manifest
            // end up in the skin folder.
            archive.delete()

            // The folder name is derived from the identifier, so reinstalling the same identifier
            // replaces the earlier copy, and identifiers containing slashes cannot pick a path.
            val destination = File(root, storageKey(parsed.identifier))
            val backup = File(root, ".backup-${UUID.randomUUID()}")
            val hadExisting = destination.exists()
            // The old copy is renamed aside first, because renameTo onto an existing directory
            // would fail.
            if (hadExisting && !destination.renameTo(backup)) throw DeltaSkinException("无法更新已有皮肤")
            if (staging.renameTo(destination)) {
                if (backup.exists()) backup.deleteRecursively()
                // Re-parsing from the destination makes the returned package's directory point at
                // the final folder instead of the vanished staging one.
                val installed = parseInstalled(destination)
                return DeltaSkinInstallResult(installed, hadExisting, warnings)
            }
            // If the move fails, the backup is renamed back so the previously installed skin stays
            // in place.
            if (hadExisting) backup.renameTo(destination)
            throw DeltaSkinException("无法保存皮肤")
        } catch (error: DeltaSkinException) {
            staging.deleteRecursively()
            throw error
        } catch (error: Throwable) {
            staging.deleteRecursively()
            throw DeltaSkinException(error.message ?: "皮肤文件不兼容", error)
        }
    }

    /** Skins installed from files, one folder each under root; folders that no longer parse are left out. */
    fun installed(): List<DeltaSkinPackage> = root.listFiles().orEmpty()
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .mapNotNull { runCatching { parseInstalled(it) }.getOrNull() }
        .sortedBy { it.name }

    /**
     * Only identifiers found by installed() can be deleted, and the canonical parent check refuses
     * a folder that resolves outside root, such as through a symlink.
     */
    fun delete(identifier: String): Boolean {
        val skin = installed().firstOrNull { it.identifier == identifier } ?: return false
        val parent = root.canonicalFile
        val target = skin.directory.canonicalFile
        if (target.parentFile != parent) return false
        return target.deleteRecursively()
    }

    /**
     * Limits count every entry, including directories and skipped files: the 129th entry throws
     * even if most were ignored.
     */
    private fun extractArchive(archive: File, destination: File) {
        var entries = 0
        var expandedBytes = 0L
        ZipInputStream(BufferedInputStream(FileInputStream(archive), 8192)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                entries += 1
                if (entries > MAX_ENTRIES) throw DeltaSkinException("皮肤包文件过多")
                // Backslashes are turned into slashes so archives built with Windows separators
                // land in subfolders instead of files with backslashes in their names.
                val name = entry.name.replace('\\', '/')
                if (name.isBlank()) continue
                // Every name, directory entries included, passes safeChild before anything is
                // created.
                val target = safeChild(destination, name)
                if (entry.isDirectory) {
                    target.mkdirs()
                    continue
                }
                // Skipped entries are never read; the next nextEntry call moves past their data.
                if (!isSupportedEntry(name)) continue
                target.parentFile?.mkdirs()
                var entryBytes = 0L
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val size = zip.read(buffer)
                        if (size < 0) break
                        entryBytes += size
                        expandedBytes += size.toLong()
                        // Limits are checked before the write, so a file can be left partly
                        // written when this throws; the caller then deletes the whole staging
                        // folder.
                        if (entryBytes > MAX_ENTRY_BYTES || expandedBytes > MAX_EXPANDED_BYTES) {
                            throw DeltaSkinException("皮肤包解压后过大")
                        }
                        output.write(buffer, 0, size)
                    }
                }
            }
        }
    }

    /**
     * Counts bytes as they arrive, so a stream over 32 MB fails as soon as it crosses the limit,
     * not after reading it all; a zero-byte stream also fails.
     */
    private fun copyArchive(input: InputStream, target: File, digest: MessageDigest) {
        target.outputStream().use { output ->
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                total += size
                if (total > MAX_ARCHIVE_BYTES) throw DeltaSkinException("皮肤文件超过 32 MB")
                digest.update(buffer, 0, size)
                output.write(buffer, 0, size)
            }
            if (total == 0L) throw DeltaSkinException("皮肤文件为空")
        }
    }

    /**
     * info.json is accepted only under that exact name at the archive root; other files pass by a
     * case-insensitive extension, and a name without a dot yields an empty extension and is
     * skipped.
     */
    private fun isSupportedEntry(name: String): Boolean {
        if (name == INFO_JSON) return true
        val extension = name.substringAfterLast('.', "").lowercase()
        return extension in setOf("png", "jpg", "jpeg", "webp", "pdf")
    }

    private fun parseInstalled(directory: File): DeltaSkinPackage = parseDirectory(directory)

    /**
     * Used both on a staging folder during import and on installed folders, so it must not depend
     * on the manifest being present.
     */
    internal fun parseDirectory(directory: File): DeltaSkinPackage {
        val infoFile = File(directory, INFO_JSON)
        // info.json must be between 1 byte and 2 MB; an empty or oversized file is rejected before
        // any JSON parsing.
        if (!infoFile.isFile || infoFile.length() !in 1L..MAX_INFO_BYTES) {
            throw DeltaSkinException("皮肤缺少有效的 info.json")
        }
        val info = runCatching { JSONObject(infoFile.readText(Charsets.UTF_8)) }
            .getOrElse { throw DeltaSkinException("info.json 格式错误", it) }
        val name = info.requiredString("name")
        val identifier = info.requiredString("identifier")
        val gameType = info.requiredString("gameTypeIdentifier")
        if (gameType !in GBA_GAME_TYPES) throw DeltaSkinException("当前只支持 GBA 皮肤")
        val representationsRoot = info.optJSONObject("representations")
            ?: throw DeltaSkinException("皮肤没有 representations")
        val parsed = mutableListOf<DeltaSkinRepresentation>()
        parseDevices(representationsRoot, parsed)
        if (parsed.isEmpty()) throw DeltaSkinException("没有可用的手机或平板布局")
        // Layouts without a screen are kept, but at least one layout must define one.
        parsed.firstOrNull { it.screen != null } ?: throw DeltaSkinException("皮肤没有可用的游戏屏幕区域")
        // Asset names from JSON go through safeChild too, so a name with ".." or an absolute path
        // makes the whole skin invalid rather than probing outside the folder.
        parsed.forEach { representation ->
            listOf(representation.assetName).filterNotNull().forEach { asset ->
                val file = safeChild(directory, asset)
                if (!file.isFile) throw DeltaSkinException("皮肤图片不存在：$asset")
            }
        }

        val manifest = File(directory, MANIFEST)
        // During import this runs before the manifest is written, so the staging parse has null
        // source fields; an unparsable manifest is ignored instead of failing the skin.
        val manifestJson = if (manifest.isFile) {
            runCatching { JSONObject(manifest.readText(Charsets.UTF_8)) }.getOrNull()
        } else {
            null
        }
        return DeltaSkinPackage(
            name = name,
            identifier = identifier,
            gameTypeIdentifier = gameType,
            directory = directory,
            representations = parsed,
            sourceFileName = manifestJson?.optString("sourceFileName")?.takeIf { it.isNotBlank() },
            sourceSha256 = manifestJson?.optString("sourceSha256")?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Devices are read in a fixed order, iphone, ipad, tv, which sets the order of
     * representations; tv is always treated as one standard layout.
     */
    private fun parseDevices(root: JSONObject, output: MutableList<DeltaSkinRepresentation>) {
        listOf("iphone", "ipad", "tv").forEach { device ->
            val node = root.optJSONObject(device) ?: return@forEach
            if (device == "tv") {
                parseOrientationNode(node, device, "standard", output)
                return@forEach
            }
            // When no display-type key exists, the device node itself is expected to hold the
            // portrait and landscape objects.
            val types = listOf("edgeToEdge", "standard", "splitView").filter { node.optJSONObject(it) != null }
            if (types.isEmpty()) {
                parseOrientationNode(node, device, "standard", output)
            } else {
                types.forEach { type -> parseOrientationNode(node.getJSONObject(type), device, type, output) }
            }
        }
    }

    private fun parseOrientationNode(
        node: JSONObject,
        device: String,
        displayType: String,
        output: MutableList<DeltaSkinRepresentation>
    ) {
        // Portrait is added before landscape; a missing or invalid orientation is skipped without
        // error.
        listOf("portrait" to DeltaSkinOrientation.PORTRAIT, "landscape" to DeltaSkinOrientation.LANDSCAPE)
            .forEach { (key, orientation) ->
                node.optJSONObject(key)?.parseRepresentation(device, displayType, orientation)?.let(output::add)
            }
    }

    private fun JSONObject.parseRepresentation(
        device: String,
        displayType: String,
        orientation: DeltaSkinOrientation
    ): DeltaSkinRepresentation? {
        val mapping = optJSONObject("mappingSize")
        // A missing or non-positive mapping size drops the representation, except on tv, where
        // 1920 by 1080 is assumed.
        val mappingWidth = mapping?.positiveFloat("width") ?: if (device == "tv") 1920f else return null
        val mappingHeight = mapping?.positiveFloat("height") ?: if (device == "tv") 1080f else return null
        val assets = optJSONObject("assets")
        // Picks the first non-blank asset in this priority order; a layout with none keeps a null
        // assetName and skips the existence check.
        val assetName = listOf("large", "medium", "small", "resizable")
            .firstNotNullOfOrNull { assets?.optString(it)?.takeIf(String::isNotBlank) }
        val rootEdges = Edges.from(optJSONObject("extendedEdges"))
        // Items that fail parsing are dropped one by one rather than rejecting the layout.
        val items = optJSONArray("items").objects()
            .mapNotNull { it.parseItem(mappingWidth, mappingHeight, rootEdges) }
        val screen = parseScreen(mappingWidth, mappingHeight)
        return DeltaSkinRepresentation(
            device = device,
            displayType = displayType,
            orientation = orientation,
            mappingWidth = mappingWidth,
            mappingHeight = mappingHeight,
            assetName = assetName,
            translucent = optBoolean("translucent", false),
            screen = screen,
            items = items
        )
    }

    /**
     * gameScreenFrame wins and is always controller-placed; otherwise the first entry of screens
     * is used. Example: with a 414 by 896 mapping, outputFrame (0, 0, 414, 300) becomes (0, 0, 1,
     * about 0.335). Frames with placement "app" are kept as given.
     */
    private fun JSONObject.parseScreen(mappingWidth: Float, mappingHeight: Float): DeltaSkinScreen? {
        optJSONObject("gameScreenFrame")?.rectOrNull()?.let { frame ->
            return DeltaSkinScreen(frame.normalized(mappingWidth, mappingHeight), DeltaSkinPlacement.CONTROLLER)
        }
        return optJSONArray("screens")?.objects()?.firstOrNull()?.let { screen ->
            val frame = screen.optJSONObject("outputFrame")?.rectOrNull() ?: return@let null
            val placement = screen.placement(DeltaSkinPlacement.CONTROLLER)
            val normalized = if (placement == DeltaSkinPlacement.APP) frame else frame.normalized(mappingWidth, mappingHeight)
            if (!normalized.isValidNormalized()) return@let null
            DeltaSkinScreen(normalized, placement)
        }
    }

    private fun JSONObject.parseItem(mappingWidth: Float, mappingHeight: Float, rootEdges: Edges): DeltaSkinItem? {
        val frame = optJSONObject("frame")?.rectOrNull() ?: return null
        // An item without inputs is dropped, as is one whose inputs value is a number or boolean.
        val inputValue = opt("inputs") ?: return null
        val inputs = when (inputValue) {
            is String -> DeltaSkinInputs.Buttons(listOf(inputValue))
            is JSONArray -> DeltaSkinInputs.Buttons((0 until inputValue.length()).mapNotNull { inputValue.optString(it).takeIf(String::isNotBlank) })
            is JSONObject -> {
                val up = inputValue.optString("up")
                val down = inputValue.optString("down")
                val left = inputValue.optString("left")
                val right = inputValue.optString("right")
                // Directional needs all four directions non-blank; otherwise the object is read as
                // a touch area needing both x and y.
                if (listOf(up, down, left, right).any(String::isBlank)) {
                    val x = inputValue.optString("x")
                    val y = inputValue.optString("y")
                    if (x.isBlank() || y.isBlank()) return null
                    DeltaSkinInputs.Touch(x, y)
                } else {
                    DeltaSkinInputs.Directional(up, down, left, right)
                }
            }
            else -> return null
        }
        val placement = placement(DeltaSkinPlacement.CONTROLLER)
        // The item's own extendedEdges replace the layout-wide values one side at a time, and only
        // for keys it actually contains.
        val localEdges = rootEdges.overrideWith(Edges.from(optJSONObject("extendedEdges")))
        // The hit area grows outward by the edges: frame (100, 200, 50, 50) with 10 on every side
        // gives (90, 190, 70, 70).
        val hitFrame = DeltaSkinRect(
            x = frame.x - localEdges.left,
            y = frame.y - localEdges.top,
            width = frame.width + localEdges.left + localEdges.right,
            height = frame.height + localEdges.top + localEdges.bottom
        )
        val normalizedFrame = if (placement == DeltaSkinPlacement.APP) frame else frame.normalized(mappingWidth, mappingHeight)
        val normalizedHitFrame = if (placement == DeltaSkinPlacement.APP) hitFrame else hitFrame.normalized(mappingWidth, mappingHeight)
        // Visible frames must stay within roughly the layout, while hit frames may spill well past
        // it.
        if (!normalizedFrame.isValidNormalized() || !normalizedHitFrame.isValidNormalized(allowOverflow = true)) return null
        // Any mask other than exactly "circle" gives a rectangle.
        val shape = if (optString("mask") == "circle") DeltaSkinMask.CIRCLE else DeltaSkinMask.RECTANGLE
        return DeltaSkinItem(inputs, normalizedFrame, normalizedHitFrame, placement, shape)
    }

    /**
     * Warnings do not stop the install; they only report missing layouts, unsupported input names
     * and PDF assets.
     */
    private fun compatibilityWarnings(skin: DeltaSkinPackage): List<String> {
        val warnings = mutableListOf<String>()
        if (skin.representation(false) == null) warnings += "没有竖屏布局"
        if (skin.representation(true) == null) warnings += "没有横屏布局"

        val supportedInputs = RETRO_INPUTS + SHORTCUT_INPUTS
        // Gathers every input name from every item in all layouts, keeping each unsupported name
        // once in first-seen order.
        val unsupported = skin.representations
            .flatMap(DeltaSkinRepresentation::items)
            .flatMap { item ->
                when (val input = item.inputs) {
                    is DeltaSkinInputs.Buttons -> input.values
                    is DeltaSkinInputs.Directional -> listOf(input.up, input.down, input.left, input.right)
                    is DeltaSkinInputs.Touch -> listOf(input.x, input.y)
                }
            }
            .filter { it !in supportedInputs }
            .distinct()
        if (unsupported.isNotEmpty()) {
            warnings += "暂不支持：${unsupported.joinToString()}"
        }

        val hasPdf = skin.representations.any { it.assetName?.endsWith(".pdf", ignoreCase = true) == true }
        if (hasPdf) warnings += "暂不支持 PDF 皮肤资产"
        return warnings
    }

    /**
     * file Uris take their last path segment; for content Uris a failing or empty query yields
     * null, and install then uses its default name.
     */
    private fun queryDisplayName(uri: Uri): String? {
        if (uri.scheme == "file") return uri.lastPathSegment
        return runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
    }

    /**
     * Two checks: a textual rejection of absolute paths and ".." segments, then a canonical-prefix
     * test. The trailing separator means parent /a/b rejects /a/bc/x, and a name that resolves to
     * the parent itself also fails.
     */
    private fun safeChild(parent: File, relative: String): File {
        val normalized = relative.replace('\\', '/')
        if (normalized.startsWith('/') || normalized.contains("../") || normalized == "..") {
            throw DeltaSkinException("皮肤包包含不安全路径")
        }
        val canonicalParent = parent.canonicalFile.path + File.separator
        val child = File(parent, normalized).canonicalFile
        if (!child.path.startsWith(canonicalParent)) throw DeltaSkinException("皮肤包包含不安全路径")
        return child
    }

    /**
     * Keeps the first 32 hex characters, the first 16 bytes of the digest, so every folder name
     * has the same length and safe characters.
     */
    private fun storageKey(identifier: String): String = MessageDigest.getInstance("SHA-256")
        .digest(identifier.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
        .take(32)

    /**
     * Missing keys come back from optString as empty, so absent, empty and whitespace-only values
     * all throw.
     */
    private fun JSONObject.requiredString(key: String): String = optString(key).trim()
        .ifEmpty { throw DeltaSkinException("info.json 缺少 $key") }

    /**
     * Missing, non-numeric, infinite, zero and negative values all give null.
     */
    private fun JSONObject.positiveFloat(key: String): Float? {
        val value = optDouble(key, Double.NaN)
        return value.takeIf { it.isFinite() && it > 0 }?.toFloat()
    }

    /**
     * x and y may be zero or negative; only width and height must be positive.
     */
    private fun JSONObject.rectOrNull(): DeltaSkinRect? {
        val x = optDouble("x", Double.NaN)
        val y = optDouble("y", Double.NaN)
        val width = optDouble("width", Double.NaN)
        val height = optDouble("height", Double.NaN)
        if (listOf(x, y, width, height).any { it.isNaN() || it.isInfinite() } || width <= 0 || height <= 0) return null
        return DeltaSkinRect(x.toFloat(), y.toFloat(), width.toFloat(), height.toFloat())
    }

    /**
     * Only the exact string "app" switches placement; anything else gives the caller's default.
     */
    private fun JSONObject.placement(default: DeltaSkinPlacement): DeltaSkinPlacement =
        if (optString("placement") == "app") DeltaSkinPlacement.APP else default

    /**
     * A null array gives an empty list, and elements that are not objects are skipped.
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        val array = this ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Mapping sizes reaching here are always positive, from positiveFloat or the tv defaults, so
     * the division cannot be by zero.
     */
    private fun DeltaSkinRect.normalized(mappingWidth: Float, mappingHeight: Float): DeltaSkinRect =
        DeltaSkinRect(x / mappingWidth, y / mappingHeight, width / mappingWidth, height / mappingHeight)

    private fun DeltaSkinRect.isValidNormalized(allowOverflow: Boolean = false): Boolean {
        if (listOf(x, y, width, height).any { it.isNaN() || it.isInfinite() }) return false
        if (width <= 0f || height <= 0f) return false
        // Hit areas may reach further outside the layout than visible frames.
        val limit = if (allowOverflow) 4f else 1.01f
        // With the default limit, a frame must have x and y of at least -1.01 and right and bottom
        // of at most 2.01; hit frames get -4 and 5.
        return x >= -limit && y >= -limit && right <= limit + 1f && bottom <= limit + 1f
    }

    /**
     * The set flags record which keys were present, so an explicit 0 in an item can cancel a
     * layout-wide edge.
     */
    private data class Edges(
        val top: Float = 0f,
        val right: Float = 0f,
        val bottom: Float = 0f,
        val left: Float = 0f,
        val topSet: Boolean = false,
        val rightSet: Boolean = false,
        val bottomSet: Boolean = false,
        val leftSet: Boolean = false
    ) {
        /**
         * The result carries no set flags; it is used only as the final edges of an item.
         */
        fun overrideWith(other: Edges) = Edges(
            top = if (other.topSet) other.top else top,
            right = if (other.rightSet) other.right else right,
            bottom = if (other.bottomSet) other.bottom else bottom,
            left = if (other.leftSet) other.left else left
        )

        companion object {
            fun from(json: JSONObject?): Edges {
                if (json == null) return Edges()
                // Negative values are clamped to 0; a non-numeric value becomes 0 yet still counts
                // as set because the key exists.
                fun value(key: String): Float = json.optDouble(key, 0.0).toFloat().coerceAtLeast(0f)
                return Edges(
                    top = value("top"),
                    right = value("right"),
                    bottom = value("bottom"),
                    left = value("left"),
                    topSet = json.has("top"),
                    rightSet = json.has("right"),
                    bottomSet = json.has("bottom"),
                    leftSet = json.has("left")
                )
            }
        }
    }

    companion object {
        private const val INFO_JSON = "info.json"
        private const val MANIFEST = "melravia.json"
        private const val SOURCE_ARCHIVE = "source.deltaskin"
        /**
         * Compressed archive cap; the extracted data is capped separately, per entry and in total.
         */
        private const val MAX_ARCHIVE_BYTES = 32L * 1024 * 1024
        private const val MAX_INFO_BYTES = 2L * 1024 * 1024
        private const val MAX_ENTRY_BYTES = 24L * 1024 * 1024
        private const val MAX_EXPANDED_BYTES = 96L * 1024 * 1024
        private const val MAX_ENTRIES = 128
        /**
         * A generic binary type, because skin files have no dedicated MIME type.
         */
        const val DELTA_SKIN_MIME = "application/octet-stream"

        /**
         * Only this one game type is accepted; any other value in gameTypeIdentifier rejects the
         * skin.
         */
        private val GBA_GAME_TYPES = setOf("com.rileytestut.delta.game.gba")
        private val RETRO_INPUTS = setOf("up", "down", "left", "right", "a", "b", "l", "r", "start", "select")
        private val SHORTCUT_INPUTS = setOf("menu", "quickSave", "quickLoad", "toggleFastForward", "fastForward")
        const val DEFAULT_SKIN_ID = "com.melravia.gba.fullscreen.pearl.blue"
    }
}
