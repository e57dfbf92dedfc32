/*
 * Chooses a readable name for a ZIP entry from its raw name bytes. resolve first takes the name
 * when the UTF-8 flag is set, or a single CRC-checked Unicode Path name. Otherwise, for non-ASCII
 * bytes, it keeps a legacy-charset decoding only if it matches the outer archive name. If nothing
 * matches, a garbled name becomes the archive stem with a .gba extension.
 */
package com.melravia.app

import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.text.Normalizer
import java.util.Locale
import java.util.zip.CRC32

/**
 * Resolves ZIP entry names: honours the UTF-8 flag (general bit 11) and the
 * Info-ZIP Unicode Path extra field (0x7075); otherwise tries legacy code pages
 * and only accepts a decoding that matches the outer archive name.
 */
internal object ZipEntryNameDecoder {
    fun resolve(
        raw: ByteArray,
        flags: Int,
        centralExtra: ByteArray,
        localExtra: ByteArray,
        lookupName: String,
        archiveName: String?,
    ): String {
        if ((flags and 0x0800) != 0) return lookupName
        val unicode = unicodeNames(raw, centralExtra) + unicodeNames(raw, localExtra)
        // Zero names or two conflicting names fall through to legacy decoding.
        unicode.singleOrNull()?.let { return it }

        val encoded = raw.any { (it.toInt() and 0x80) != 0 }
        // Pure ASCII bytes decode identically in every charset, so lookupName stands.
        if (!encoded) return lookupName
        val outerName = usableOuter(archiveName) ?: return lookupName
        // A decoding counts only if re-encoding reproduces the exact bytes, and distinct merges
        // charsets that agree.
        val mapped = legacyCharsets.mapNotNull { charset ->
            decode(raw, charset)?.takeIf { it.toByteArray(charset).contentEquals(raw) }
        }.distinct()
        // Two different matching decodings are ambiguous, so nothing is promoted.
        val promoted = mapped.singleOrNull { comparable(it) == comparable(outerName) }
        // For example, outer "Game.zip" with a garbled entry name yields "Game.gba"; dropLast(4)
        // is sound because usableOuter requires a .zip suffix.
        return promoted ?: if (broken(lookupName.substringAfterLast('/').substringAfterLast('\\'))) {
            "${outerName.dropLast(4)}.gba"
        } else lookupName
    }

    private fun unicodeNames(raw: ByteArray, extra: ByteArray): Set<String> {
        val result = linkedSetOf<String>()
        // The Unicode Path field stores a CRC-32 of the raw name, so entries whose CRC no longer
        // matches these bytes are ignored.
        val raw32 = CRC32().apply { update(raw) }.value
        var i = 0
        while (i + 4 <= extra.size) {
            val tag = extra.u16(i)
            val size = extra.u16(i + 2)
            // A declared size running past the buffer ends parsing instead of reading out of
            // bounds.
            if (size > extra.size - i - 4) break
            // Field layout is version byte 1, a little-endian CRC at i+5..i+8, then UTF-8 name
            // bytes up to the field end.
            if (tag == 0x7075 && size >= 5 && extra[i + 4].toInt() == 1 &&
                (0 until 4).fold(0L) { acc, k -> acc or ((extra[i + 5 + k].toLong() and 0xFF) shl (k * 8)) }
                == raw32
            ) {
                decode(extra.copyOfRange(i + 9, i + 4 + size), Charsets.UTF_8)?.let(result::add)
            }
            i += 4 + size
        }
        return result
    }

    private fun decode(raw: ByteArray, charset: Charset): String? = runCatching {
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(raw)).toString()
    }.getOrNull()

    private fun base(name: String) = name.substringAfterLast('/').substringAfterLast('\\')
    private fun comparable(name: String) = Normalizer.normalize(
        base(name).trim().let { if (it.endsWith(".zip", true) || it.endsWith(".gba", true)) it.dropLast(4) else it },
        Normalizer.Form.NFKC,
    ).lowercase(Locale.ROOT)

    private fun broken(name: String): Boolean {
        // Replacement or control characters mark a failed decoding outright.
        if (name.any { it == '\uFFFD' || it.isISOControl() }) return true
        val stem = name.substringBeforeLast('.')
        val recognizable = stem.any {
            it in 'A'..'Z' || it in 'a'..'z' || it in '\u3040'..'\u30FF' || it in '\u3400'..'\u9FFF'
        }
        // Without any Latin, kana or CJK character, two or more box-drawing or block characters
        // count as garbled.
        if (recognizable) return false
        return stem.count { it in '\u2500'..'\u259F' } >= 2
    }

    private fun usableOuter(name: String?): String? {
        val base = name?.let(::base)?.trim()
        // The stem must contain a letter and must not itself look garbled.
        return base?.takeIf { it.endsWith(".zip", true) && it.dropLast(4).any(Char::isLetter) }
            ?.takeUnless(::broken)
    }

    /**
     * Reads an unsigned little-endian 16-bit value.
     */
    private fun ByteArray.u16(at: Int): Int = (this[at].toInt() and 0xFF) or ((this[at + 1].toInt() and 0xFF) shl 8)
    /**
     * Charsets unsupported by the runtime are dropped, so the list can be shorter than six.
     */
    private val legacyCharsets: List<Charset> by lazy {
        listOf("UTF-8", "GB18030", "GBK", "Big5", "windows-31j", "Cp437")
            .mapNotNull { runCatching { Charset.forName(it) }.getOrNull() }
            .distinct()
    }
}
