/*
 * Installs a bundled gpSP native core into files named by their SHA-256 hash under root, with a
 * state pointer file that records the active and previous hashes. prepare checks the current state
 * and the active core, then either keeps what is there or installs the new core. To install, it
 * reads the size-capped archive, checks its hash, takes the single expected entry, checks that
 * binary's hash, writes the new generation and only then commits the new pointer. rollback moves
 * the pointer back to the previous generation once both generations verify. When no pointer
 * exists, a legacy single file counts as the active core, and prepare migrates it into the
 * generation layout.
 */
package com.melravia.app

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream

class BundledGpspInstaller(
    private val root: File,
    private val artifact: BundledGpspArtifact,
    private val openArchive: () -> InputStream,
    private val atomicMove: (File, File) -> Unit = { source, target ->
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    },
) {
    // With a pointer, the active core is the generation named by its active hash, returned only
    // while its ELF header and hash still verify; without one, the legacy file is used if its
    // header fits the ABI; null means no usable core.
    fun installedFile(): File? = synchronized(lock) {
        if (CoreInstallLayout.stateFile(root, "gpsp").exists()) {
            val state = CoreInstallLayout.readState(root, "gpsp")
            state?.activeArtifactSha256?.let(::verifiedGeneration)
        } else {
            CoreInstallLayout.legacyFile(root, "gpsp").takeIf(::matchesAbi)
        }
    }

    fun prepare(): File = synchronized(lock) {
        root.mkdirs()
        val pointerExists = CoreInstallLayout.stateFile(root, "gpsp").exists()
        var state = CoreInstallLayout.readState(root, "gpsp")
        // A pointer that exists but cannot be parsed halts here instead of being overwritten, so
        // every recorded generation stays on disk.
        if (pointerExists && state == null) {
            throw IllegalArgumentException("gpSP 版本记录损坏，已保留文件并停止升级")
        }
        val active = installedFile()
        // A recorded active generation that fails verification is refused too, so the previous
        // generation is kept.
        if (state != null && active == null) {
            throw IllegalArgumentException("gpSP 活动核心校验失败，已保留上一代")
        }
        // If the bundled hash is already active or is the previous generation, nothing is
        // rewritten and the verified active core is returned; in the previous-generation case,
        // that keeps a rollback in place. Here active cannot be null, because the check above
        // throws first.
        if (
            state != null &&
            (
                state.activeArtifactSha256.equals(artifact.binarySha256, ignoreCase = true) ||
                state.previousArtifactSha256.equals(artifact.binarySha256, ignoreCase = true)
            )
        ) {
            return@synchronized requireNotNull(active)
        }
        if (active != null) {
            // A legacy install has no state, so its hash is computed from the file bytes.
            val activeHash = state?.activeArtifactSha256 ?: sha256(active.readBytes())
            val compatible = setOf(
                artifact.binarySha256,
                artifact.previousBinarySha256,
            ) + artifact.additionalCompatibleBinarySha256
            // An active core that is not a known bundled build is left in place.
            if (compatible.none { activeHash.equals(it, ignoreCase = true) }) return@synchronized active
        }
        // The whole archive is buffered in memory, capped at MAX_BYTES, before its hash is
        // checked.
        val compressed = openArchive().use { it.readLimited(MAX_BYTES) }
        if (!sha256(compressed).equals(artifact.archiveSha256, ignoreCase = true)) {
            throw IllegalArgumentException("gpSP 内置包校验失败")
        }
        // The zip must hold exactly one entry, a regular file with the expected library name.
        val library = ZipInputStream(ByteArrayInputStream(compressed)).use { zip ->
            val first = zip.nextEntry ?: throw IllegalArgumentException("gpSP 核心包为空")
            if (first.isDirectory || first.name != "gpsp_libretro_android.so") {
                throw IllegalArgumentException("gpSP 核心包内容错误")
            }
            val bytes = zip.readLimited(MAX_BYTES)
            if (zip.nextEntry != null) {
                throw IllegalArgumentException("gpSP 核心包包含额外文件")
            }
            bytes
        }
        if (!sha256(library).equals(artifact.binarySha256, ignoreCase = true)) {
            throw IllegalArgumentException("gpSP 核心文件校验失败")
        }
        // The generation file is written before the pointer changes, so a failure from here on
        // leaves the old pointer untouched.
        val installed = writeGeneration(library, artifact.binarySha256)
        // When migrating from the legacy layout, the legacy bytes are copied into their own
        // hash-named generation, and the version label is chosen by which known hash they match.
        if (state == null && active != null) {
            val previousBytes = active.inputStream().use { it.readLimited(MAX_BYTES) }
            val previousHash = sha256(previousBytes)
            writeGeneration(previousBytes, previousHash)
            val label = when {
                previousHash.equals(artifact.previousBinarySha256, ignoreCase = true) ->
                    "gpSP v1.1.0-5b6e751 · MelraVia cacheguard1 2026-09-14"
                previousHash.equals(artifact.binarySha256, ignoreCase = true) ->
                    "gpSP v1.1.0-5b6e751 · MelraVia sramfix1 2026-10-04"
                else -> "保留的历史 gpSP ${previousHash.take(12)}"
            }
            // The legacy hash becomes the active entry that the following activate call receives.
            state = CoreGenerationState(previousHash, version = label, abi = artifact.abi)
        }
        // On a fresh install, with no state and no core, a state holding only the new active hash
        // is built.
        val replacement = state?.activate(
            hash = artifact.binarySha256,
            version = "gpSP v1.1.0-5b6e751 · MelraVia sramfix1 2026-10-04",
            abi = artifact.abi,
        ) ?: CoreGenerationState(
            activeArtifactSha256 = artifact.binarySha256,
            version = "gpSP v1.1.0-5b6e751 · MelraVia sramfix1 2026-10-04",
            abi = artifact.abi,
        )
        commit(replacement)
        installed
    }

    // Both the previous and the active generation must verify before the pointer is rewritten; the
    // returned file is the verified previous generation.
    fun rollback(): File = synchronized(lock) {
        val state = CoreInstallLayout.readState(root, "gpsp")
            ?: throw IllegalArgumentException("没有 gpSP 版本记录")
        val previousHash = state.previousArtifactSha256
            ?: throw IllegalArgumentException("没有可回退的 gpSP 核心")
        val previous = verifiedGeneration(previousHash) ?: throw IllegalArgumentException("上一代 gpSP 校验失败，未切换")
        val active = state.activeArtifactSha256?.let(::verifiedGeneration)
        if (active == null) throw IllegalArgumentException("当前 gpSP 校验失败，未切换")
        commit(requireNotNull(state.rollback()))
        previous
    }

    // A hash-named file is never overwritten: an existing one is reused only if it verifies. New
    // bytes are synced to a fixed temp name, ABI-checked, then atomically moved, and the finally
    // block removes the temp if any step fails.
    private fun writeGeneration(bytes: ByteArray, hash: String): File {
        val target = CoreInstallLayout.generationFile(root, "gpsp", hash)
        if (target.exists()) {
            verifiedGeneration(hash) ?: throw IllegalArgumentException("已有 gpSP 版本文件校验失败，拒绝覆盖")
            return target
        }
        val temporary = File(root, ".gpsp-payload.tmp")
        try {
            temporary.writeSynced(bytes)
            if (!matchesAbi(temporary)) throw IllegalArgumentException("gpSP 核心 ABI 不匹配")
            atomicMove(temporary, target)
        } finally {
            temporary.delete()
        }
        return target
    }

    // The pointer uses the same synced temp file and atomic replace, so a reader sees either the
    // whole old state or the whole new one.
    private fun commit(state: CoreGenerationState) {
        val temporary = File(root, ".gpsp-pointer.tmp")
        try {
            temporary.writeSynced(state.encode().toByteArray())
            atomicMove(temporary, CoreInstallLayout.stateFile(root, "gpsp"))
        } finally {
            temporary.delete()
        }
    }

    // Read failures inside runCatching count as a hash mismatch, so the result is null rather than
    // an exception.
    private fun verifiedGeneration(hash: String): File? {
        val file = CoreInstallLayout.generationFile(root, "gpsp", hash)
        return file.takeIf {
            matchesAbi(it) &&
                runCatching { sha256(it.readBytes()).equals(hash, ignoreCase = true) }.getOrDefault(false)
        }
    }

    // 64-bit little-endian ELF whose e_machine fits the ABI (183 = AArch64, 62 = x86-64).
    private fun matchesAbi(file: File): Boolean = runCatching {
        // e_machine is read little-endian from bytes 18 and 19, so bytes B7 00 give 183. Any ABI
        // other than "arm64-v8a" expects 62.
        if (!file.isFile || file.length() < 20L || file.length() > MAX_BYTES) return@runCatching false
        val header = ByteArray(20)
        FileInputStream(file).use { DataInputStream(it).readFully(header) }
        val machine = (
            (header[18].toInt() and 0xff) or
                ((header[19].toInt() and 0xff) shl 8)
            )
        header[0].toInt() == 0x7f &&
            header[1].toInt() == 'E'.code &&
            header[2].toInt() == 'L'.code &&
            header[3].toInt() == 'F'.code &&
            header[4].toInt() == 2 && header[5].toInt() == 1 &&
            machine == if (artifact.abi == "arm64-v8a") 183 else 62
    }.getOrDefault(false)

    // flush and fd.sync push the bytes to storage before the caller renames the file.
    private fun File.writeSynced(bytes: ByteArray) {
        FileOutputStream(this).use {
            it.write(bytes)
            it.flush()
            it.fd.sync()
        }
    }

    // Reads chunk by chunk and throws as soon as the total would exceed limit, so exactly limit
    // bytes are accepted. With 32 MiB already buffered, one more byte throws.
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val buffer = ByteArrayOutputStream()
        val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = read(bytes)
            if (count < 0) return buffer.toByteArray()
            if (buffer.size().toLong() + count > limit) {
                throw IllegalArgumentException("gpSP 核心文件超过安全上限")
            }
            buffer.write(bytes, 0, count)
        }
    }

    companion object {
        /**
         * 32 × 1024 × 1024 = 33,554,432 bytes, the cap for the archive, the library and the files
         * checked by matchesAbi.
         */
        private const val MAX_BYTES = 32 * 1024 * 1024
        /**
         * The lock lives in the companion, so it is shared by every instance in the process.
         */
        private val lock = Any()

        /**
         * The output is uppercase hex, which is why every comparison ignores case.
         */
        internal fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString(separator = "") { "%02X".format(it) }
    }
}
