/*
 * Extracts exactly one .gba ROM from a ZIP archive in two passes. inspect first parses the raw
 * bytes with RandomAccessFile: it finds the end-of-central-directory record, walks every central
 * directory record enforcing path, encryption, symlink, compression-method, size and ratio rules,
 * cross-checks the chosen entry's local header, and resolves its display name. Only then does
 * extract reopen the archive with java.util.zip.ZipFile and stream that entry to the target while
 * counting bytes and hashing with SHA-256. Rule violations are thrown as RomZipException carrying
 * a RomZipRejection, and after inspection any failure deletes the target file.
 */
package com.melravia.app

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipException
import java.util.zip.ZipFile

/**
 * 受限 ZIP 单 ROM 提取器：
 * - 只接受 STORED / DEFLATED; 加密、ZIP64、Unix 符号链接、分卷 ZIP 均以类型化错误拒绝;
 * - 校验 EOCD、中央目录记录与本地头的长度及一致性;
 * - 仅接受 ZIP 内单个 .gba 文件; 拒绝嵌套 ZIP/其他归档及 7z/rar/gz/bz2/xz/tar;
 * - 拒绝绝对路径、盘符路径、以反斜杠开头的路径及 `..` 路径穿越。
 */
class SingleRomZipExtractor(
    private val limits: Limits = Limits(),
) {

    /**
     * Returns the ROM's file name without directories, its byte count and its lowercase SHA-256
     * hex. The target is written only after inspect has accepted the archive.
     */
    fun extract(
        archive: File,
        target: File,
        archiveDisplayName: String? = null,
    ): ExtractedRom {
        if (!archive.isFile) reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 文件不存在")
        // With the default limit of 128 MiB, an archive of 134217728 bytes passes and one byte
        // more is rejected.
        if (archive.length() > limits.maxArchiveBytes) {
            reject(RomZipRejection.ARCHIVE_TOO_LARGE, "ZIP 文件超过 ${limits.maxArchiveBytes / BYTES_PER_MB} MB")
        }

        // Runs before the target is touched, so a rejected archive leaves an existing target file
        // in place.
        val entry = inspect(archive, archiveDisplayName)
        target.parentFile?.mkdirs()
        target.delete()

        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // Uses the same CP437 fallback charset as decodeName, so names without the UTF-8 flag
            // decode identically and the equality filter below can find the inspected entry.
            ZipFile(archive, CP437).use { zip ->
                // 按名称复核全部条目, 相同名称的重复目录记录不能绕过 ZipFile 的后值覆盖。
                val selected = zip.entries().asSequence().filter { it.name == entry.name }.toList()
                // Zero matches means ZipFile disagrees with the raw parse, and more than one means
                // duplicate names, so either case is treated as an inconsistent archive.
                if (selected.size != 1) reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 目录与文件记录不一致")
                zip.getInputStream(selected.single()).use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The limit is checked before digest and write, so the chunk that
                            // crosses it is never stored. With the 64 MiB default, a read that
                            // brings total to 67108865 is rejected.
                            if (total > limits.maxRomBytes) {
                                reject(RomZipRejection.ROM_TOO_LARGE, "ZIP 内 ROM 超过 ${limits.maxRomBytes / BYTES_PER_MB} MB")
                            }
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                        // Forces the written bytes to storage before success is reported.
                        output.fd.sync()
                    }
                }
            }
            // Checked before the length comparison, so a stream that yields no bytes is reported
            // as an empty ROM rather than as a size mismatch.
            if (total == 0L) reject(RomZipRejection.EMPTY_ROM, "ZIP 内 ROM 为空")
            // inspect selected only entries with a non-zero size of at most maxRomBytes, so the
            // bytes actually produced must match that declared size exactly.
            if (total != entry.uncompressedSize) reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 内 ROM 长度与目录记录不一致")
            // The display name keeps only the part after the last separator of either kind, so
            // "roms/sub\Game.gba" becomes "Game.gba".
            ExtractedRom(
                displayName = entry.displayName.substringAfterLast('/').substringAfterLast('\\'),
                size = total,
                sha256 = digest.digest().toHex(),
            )
        } catch (t: ZipException) {
            // ZipException carries no structured cause, so encryption is recognised by a
            // case-insensitive "encrypt" in its message.
            val rejection = if (t.message?.contains("encrypt", true) == true) {
                RomZipRejection.ENCRYPTED
            } else {
                RomZipRejection.INVALID_ARCHIVE
            }
            val message = if (rejection == RomZipRejection.ENCRYPTED) "不支持加密 ZIP" else "ZIP 文件损坏或不受支持"
            target.delete()
            throw RomZipException(rejection, message, t)
        } catch (t: Throwable) {
            // 不留下调用方未知的不完整 ROM 文件。
            target.delete()
            throw t
        }
    }

    /**
     * Returns the single accepted ROM entry with its displayName replaced by the resolved name,
     * while name keeps the decoded central-directory name used for lookup.
     */
    private fun inspect(archive: File, archiveDisplayName: String?): CentralEntry {
        try {
            RandomAccessFile(archive, "r").use { stream ->
                val eocd = locateEocd(stream)
                // The offsets follow the EOCD layout: disk number at 4, central-directory disk at
                // 6, entry counts at 8 and 10, directory size at 12, directory offset at 16.
                val thisDisk = eocd.u16(4)
                val centralDirectoryDisk = eocd.u16(6)
                val entriesOnDisk = eocd.u16(8)
                val totalEntries = eocd.u16(10)
                val centralDirectorySize = eocd.u32(12)
                val centralDirectoryOffset = eocd.u32(16)

                // All-ones values in these fields are the ZIP64 markers, meaning the real values
                // live in a ZIP64 record.
                if (
                    entriesOnDisk == UINT16_MAX ||
                    totalEntries == UINT16_MAX ||
                    centralDirectorySize == UINT32_MAX ||
                    centralDirectoryOffset == UINT32_MAX
                ) {
                    reject(RomZipRejection.ZIP64_UNSUPPORTED, "暂不支持 ZIP64 包")
                }
                if (
                    thisDisk != 0 ||
                    centralDirectoryDisk != 0 ||
                    entriesOnDisk != totalEntries
                ) {
                    reject(RomZipRejection.INVALID_ARCHIVE, "不支持分卷 ZIP")
                }
                if (totalEntries > limits.maxEntries) {
                    reject(RomZipRejection.TOO_MANY_ENTRIES, "ZIP 条目超过 ${limits.maxEntries} 个")
                }
                // The directory must end at or before the EOCD. For example, offset 1000 with size
                // 200 and the EOCD at 1150 gives 1200 > 1150, which is rejected.
                if (centralDirectoryOffset + centralDirectorySize > eocd.absoluteOffset) {
                    reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 中央目录越界")
                }

                stream.seek(centralDirectoryOffset)
                var selected: CentralEntry? = null
                // Remembers a zero-length .gba so the final error can be EMPTY_ROM instead of
                // MISSING_ROM.
                var emptyRom = false
                repeat(totalEntries) {
                    // Records are read back to back. Each iteration consumes the name, extra and
                    // comment so that the next signature follows.
                    if (stream.readLittleU32() != CENTRAL_SIGNATURE) {
                        reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 中央目录损坏")
                    }
                    // 42 is the fixed 46-byte central header minus the 4-byte signature, so every
                    // offset below is the specification offset minus 4.
                    val header = ByteArray(42)
                    stream.readFully(header)
                    val versionMadeBy = header.u16(0)
                    val flags = header.u16(4)
                    val methodCode = header.u16(6)
                    val compressedSize = header.u32(16)
                    val uncompressedSize = header.u32(20)
                    val nameLength = header.u16(24)
                    val extraLength = header.u16(26)
                    val commentLength = header.u16(28)
                    val diskStart = header.u16(30)
                    val externalAttributes = header.u32(34)
                    val localHeaderOffset = header.u32(38)
                    if (
                        compressedSize == UINT32_MAX ||
                        uncompressedSize == UINT32_MAX ||
                        localHeaderOffset == UINT32_MAX
                    ) {
                        reject(RomZipRejection.ZIP64_UNSUPPORTED, "暂不支持 ZIP64 条目")
                    }
                    if (diskStart != 0) reject(RomZipRejection.INVALID_ARCHIVE, "不支持分卷 ZIP 条目")

                    val rawName = ByteArray(nameLength).also(stream::readFully)
                    val extra = ByteArray(extraLength).also(stream::readFully)
                    stream.skipBytes(commentLength)
                    val name = decodeName(rawName, flags)
                    // Path rules apply to every entry, including directories and non-ROM files, so
                    // one unsafe name rejects the whole archive.
                    validatePath(name)

                    // An entry counts as a directory if it has a trailing separator of either kind
                    // or the MS-DOS directory bit 0x10 is set in its external attributes.
                    val isDirectory = name.endsWith('/') || name.endsWith('\\') ||
                        externalAttributes and MS_DIRECTORY_ATTRIBUTE != 0L
                    if (flags and ENCRYPTION_FLAGS != 0) reject(RomZipRejection.ENCRYPTED, "不支持加密 ZIP")
                    // The host system is the high byte of version-made-by; for Unix hosts the file
                    // mode sits in the upper 16 bits of the external attributes.
                    if (versionMadeBy ushr 8 == UNIX_HOST && isUnixSymlink(externalAttributes)) {
                        reject(RomZipRejection.SYMBOLIC_LINK, "ZIP 内不允许符号链接")
                    }
                    if (!isDirectory) {
                        if (methodCode != ZipEntryMethod.STORED.value && methodCode != ZipEntryMethod.DEFLATED.value) {
                            reject(RomZipRejection.UNSUPPORTED_COMPRESSION, "ZIP 使用了不支持的压缩方法")
                        }
                        // A name without a dot yields "". For example, "roms/Game.GBA" gives
                        // "gba".
                        val extension = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
                        // Applies to every file entry, so an archive fails even when a valid .gba
                        // sits beside the nested archive.
                        if (extension in ARCHIVE_EXTENSIONS) {
                            reject(RomZipRejection.NESTED_ARCHIVE, "ZIP 内不允许嵌套压缩包")
                        }
                        if (extension == "gba") {
                            // Zero-length .gba entries are skipped, so an empty .gba next to a
                            // non-empty one is not counted as a second ROM.
                            if (uncompressedSize == 0L) {
                                emptyRom = true
                            } else {
                                if (selected != null) reject(RomZipRejection.MULTIPLE_ROMS, "ZIP 内包含多个 GBA ROM")
                                if (uncompressedSize > limits.maxRomBytes) {
                                    reject(RomZipRejection.ROM_TOO_LARGE, "ZIP 内 ROM 超过 ${limits.maxRomBytes / BYTES_PER_MB} MB")
                                }
                                // Stored 条目 compressed 也等于 uncompressed; 压缩长度为 0 时按 1 计算。
                                val compressedBudget = compressedSize.coerceAtLeast(1L)
                                // With compressedSize 1000 and the default ratio 1000, up to
                                // 1000000 bytes are allowed and 1000001 is rejected.
                                if (uncompressedSize > compressedBudget * limits.maxCompressionRatio) {
                                    reject(RomZipRejection.SUSPICIOUS_COMPRESSION, "ZIP 压缩比异常，已阻止解包")
                                }
                                selected = CentralEntry(
                                    name = name,
                                    displayName = name,
                                    flags = flags,
                                    method = methodCode,
                                    uncompressedSize = uncompressedSize,
                                    localHeaderOffset = localHeaderOffset,
                                    rawName = rawName,
                                    extra = extra,
                                )
                            }
                        }
                    }
                }
                val entry = selected ?: if (emptyRom) reject(RomZipRejection.EMPTY_ROM, "ZIP 内 ROM 为空")
                    else reject(RomZipRejection.MISSING_ROM, "ZIP 内没有 GBA ROM")
                // The returned local extra field is passed into name resolution together with the
                // central one.
                val localExtra = validateLocalHeader(stream, entry)
                val resolvedName = ZipEntryNameDecoder.resolve(
                    raw = entry.rawName,
                    flags = entry.flags,
                    centralExtra = entry.extra,
                    localExtra = localExtra,
                    lookupName = entry.name,
                    archiveName = archiveDisplayName,
                )
                // The resolved name can differ from the lookup name, so it is checked against the
                // path rules again and must still end in .gba, ignoring case.
                validatePath(resolvedName)
                if (!resolvedName.endsWith(".gba", ignoreCase = true)) rejectNameMismatch()
                return entry.copy(displayName = resolvedName)
            }
        } catch (e: RomZipException) {
            // Rejections pass through unchanged. Any other exception, such as a read past the end
            // of the file, becomes INVALID_ARCHIVE.
            throw e
        } catch (e: Exception) {
            throw RomZipException(RomZipRejection.INVALID_ARCHIVE, "ZIP 文件损坏或不受支持", e)
        }
    }

    /**
     * Scans backward over at most the last 22 + 65535 bytes. A match needs the signature plus a
     * comment length that reaches exactly the end of the file, and the backward scan returns the
     * match nearest the end.
     */
    private fun locateEocd(stream: RandomAccessFile): Eocd {
        val searchSize = minOf(stream.length(), MAX_EOCD_SEARCH.toLong()).toInt()
        if (searchSize < MIN_EOCD_SIZE) reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 文件过短")
        val buffer = ByteArray(searchSize)
        stream.seek(stream.length() - searchSize)
        stream.readFully(buffer)
        // Stops at the last index where a full 22-byte record, including the comment-length field
        // at +20, still fits in the buffer.
        val maximumIndex = searchSize - MIN_EOCD_SIZE
        var index = maximumIndex
        while (index >= 0) {
            if (buffer.u32(index) == EOCD_SIGNATURE) {
                val commentLength = buffer.u16(index + 20)
                // For example, with searchSize 100 and a 10-byte comment, only index 68 satisfies
                // 68 + 22 + 10 = 100.
                if (index + MIN_EOCD_SIZE + commentLength == searchSize) {
                    return Eocd(buffer.copyOfRange(index, index + MIN_EOCD_SIZE), stream.length() - searchSize + index)
                }
            }
            index--
        }
        reject(RomZipRejection.INVALID_ARCHIVE, "找不到 ZIP 中央目录")
    }

    /**
     * Reads the 30-byte local header (a 4-byte signature plus 26 bytes, so offsets are the
     * specification offsets minus 4). Flags and method must equal the central record exactly, and
     * the name bytes must match the central raw name byte for byte. Returns the local extra field.
     */
    private fun validateLocalHeader(stream: RandomAccessFile, selected: CentralEntry): ByteArray {
        if (selected.localHeaderOffset + 30L > stream.length()) {
            reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 本地条目越界")
        }
        stream.seek(selected.localHeaderOffset)
        if (stream.readLittleU32() != LOCAL_SIGNATURE) reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 本地条目损坏")
        val header = ByteArray(26).also(stream::readFully)
        val flags = header.u16(2)
        val method = header.u16(4)
        val nameLength = header.u16(22)
        val extraLength = header.u16(24)
        if (flags and ENCRYPTION_FLAGS != 0) reject(RomZipRejection.ENCRYPTED, "不支持加密 ZIP")
        if (flags != selected.flags || method != selected.method) {
            reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 本地条目与中央目录不一致")
        }
        // Both variable-length fields must fit inside the file before any of them is read.
        if (selected.localHeaderOffset + 30L + nameLength + extraLength > stream.length()) {
            reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 本地条目名称越界")
        }
        val localName = ByteArray(nameLength).also(stream::readFully)
        if (!localName.contentEquals(selected.rawName)) rejectNameMismatch()
        return ByteArray(extraLength).also(stream::readFully)
    }

    /**
     * Rejects names like "/a.gba", "\a.gba" and "C:a.gba", and any ".." segment after backslashes
     * become slashes, as in "a\..\b.gba". A name like "..a.gba" passes because only whole segments
     * are compared.
     */
    private fun validatePath(name: String) {
        if (
            name.isBlank() ||
            '\u0000' in name ||
            name.startsWith('/') ||
            name.startsWith('\\') ||
            DRIVE_PREFIX.matchesAt(name, 0)
        ) {
            reject(RomZipRejection.UNSAFE_PATH, "ZIP 内包含不安全路径")
        }
        if (name.replace('\\', '/').split('/').any { it == ".." }) {
            reject(RomZipRejection.UNSAFE_PATH, "ZIP 内包含路径穿越")
        }
    }

    /**
     * UTF-8 is used when general-purpose bit 11 is set and CP437 otherwise. REPORT makes bad byte
     * sequences fail rather than become replacement characters.
     */
    private fun decodeName(bytes: ByteArray, flags: Int): String {
        val charset = if (flags and UTF8_FLAG != 0) StandardCharsets.UTF_8 else CP437
        return try {
            charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (e: Exception) {
            throw RomZipException(RomZipRejection.INVALID_ARCHIVE, "ZIP 文件名编码无效", e)
        }
    }

    /**
     * Declared as Nothing so it can end expressions such as the elvis branch that picks the entry.
     */
    private fun reject(rejection: RomZipRejection, message: String): Nothing {
        throw RomZipException(rejection, message)
    }

    private fun rejectNameMismatch(): Nothing {
        reject(RomZipRejection.INVALID_ARCHIVE, "ZIP 本地条目名称与中央目录不一致")
    }

    /**
     * For example, attributes 0xA1FF0000 shift to 0xA1FF, and masking with 0xF000 gives 0xA000,
     * which is a symlink.
     */
    private fun isUnixSymlink(externalAttributes: Long): Boolean =
        externalAttributes.ushr(16).toInt() and UNIX_FILE_TYPE_MASK == UNIX_SYMLINK

    /**
     * Holds the 22-byte record copied from the search buffer and the file position of its
     * signature, which bounds the central directory.
     */
    private data class Eocd(val bytes: ByteArray, val absoluteOffset: Long) {
        fun u16(offset: Int): Int = bytes.u16(offset)
        fun u32(offset: Int): Long = bytes.u32(offset)
    }

    /**
     * rawName is kept for the byte comparison with the local header, and extra is passed into name
     * resolution.
     */
    private data class CentralEntry(
        val name: String,
        val flags: Int,
        val method: Int,
        val uncompressedSize: Long,
        val localHeaderOffset: Long,
        val rawName: ByteArray,
        val extra: ByteArray,
        val displayName: String = name,
    )

    /**
     * Defaults are a 128 MiB archive, a 64 MiB ROM, 64 entries and a 1000:1 ratio. The init block
     * rejects zero or negative values with IllegalArgumentException.
     */
    data class Limits(
        val maxArchiveBytes: Long = 128L * BYTES_PER_MB,
        val maxRomBytes: Long = 64L * BYTES_PER_MB,
        val maxEntries: Int = 64,
        val maxCompressionRatio: Long = 1_000L,
    ) {
        init {
            require(maxArchiveBytes > 0)
            require(maxRomBytes > 0)
            require(maxEntries > 0)
            require(maxCompressionRatio > 0)
        }
    }

    data class ExtractedRom(
        val displayName: String,
        val size: Long,
        val sha256: String,
    )

    private enum class ZipEntryMethod(val value: Int) {
        STORED(0),
        DEFLATED(8),
    }

    companion object {
        private const val MIN_EOCD_SIZE = 22
        /**
         * The EOCD comment length is a 16-bit field, so the record can begin at most 22 + 65535
         * bytes before the end of the file.
         */
        private const val MAX_EOCD_SEARCH = MIN_EOCD_SIZE + 0xffff
        private const val CENTRAL_SIGNATURE = 0x02014b50L
        private const val LOCAL_SIGNATURE = 0x04034b50L
        private const val EOCD_SIGNATURE = 0x06054b50L
        private const val UTF8_FLAG = 1 shl 11
        /**
         * Bit 0 marks an encrypted entry and bit 6 marks strong encryption.
         */
        private const val ENCRYPTION_FLAGS = (1 shl 0) or (1 shl 6)
        private const val UNIX_HOST = 3
        private const val UNIX_FILE_TYPE_MASK = 0xf000
        private const val UNIX_SYMLINK = 0xa000
        private const val MS_DIRECTORY_ATTRIBUTE = 0x10L
        private const val BYTES_PER_MB = 1024L * 1024L
        private const val BUFFER_SIZE = 128 * 1024
        private const val UINT16_MAX = 0xffff
        private const val UINT32_MAX = 0xffffffffL

        private val DRIVE_PREFIX = Regex("""^[A-Za-z]:""")
        private val ARCHIVE_EXTENSIONS = setOf("zip", "7z", "rar", "gz", "bz2", "xz", "tar")
        /**
         * Shared by decodeName and the ZipFile constructor so both decode non-UTF-8 names the same
         * way.
         */
        private val CP437: Charset = Charset.forName("Cp437")

        /**
         * The mask makes the value unsigned. Bytes FF FF read as short -1 and become 65535.
         */
        private fun ByteArray.u16(offset: Int): Int =
            ByteBuffer.wrap(this, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and UINT16_MAX

        /**
         * Little-endian. Bytes 50 4B 05 06 give 0x06054b50, the EOCD signature.
         */
        private fun ByteArray.u32(offset: Int): Long =
            ByteBuffer.wrap(this, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and UINT32_MAX

        private fun RandomAccessFile.readLittleU32(): Long {
            val bytes = ByteArray(4)
            readFully(bytes)
            return bytes.u32(0)
        }

        /**
         * Two lowercase hex digits per byte, so a SHA-256 digest becomes 64 characters.
         */
        private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it) }
    }
}
