/*
 * Identifies a GBA ROM and a save image and decides whether they belong together. target streams
 * the ROM once: it hashes it, keeps its header and notes which MINISH_MARKER variants appear, then
 * returns a Target, or an empty Target when any check fails. identify parses a save through
 * GbaSaveImage and recognises either family from its layout, yielding Evidence. assess then weighs
 * that Evidence against a Target to give a Decision. No state survives between calls.
 */
package com.melravia.app

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.security.MessageDigest

object GbaSaveIdentity {
    enum class Family {
        MINISH, POKEMON_GBA
    }

    enum class Decision {
        UNKNOWN, MATCH, MISMATCH, DAMAGED
    }

    /**
     * An empty code marks an unidentified ROM, for which assess can only answer UNKNOWN or
     * DAMAGED.
     */
    data class Target(
        val code: String = "",
        val minishVariants: Set<Int> = emptySet(),
        val title: String = "",
    )

    /**
     * For POKEMON_GBA, variant is null when the layout is complete but no section checksum backs
     * the observed variant; valid is false for a damaged structure.
     */
    data class Evidence(
        val family: Family,
        val variant: Int? = null,
        val valid: Boolean = true,
    )

    data class Result(
        val decision: Decision,
        val family: Family? = null,
    )

    private const val MINISH_MARKER = "AGBZELDA:THE MINISH CAP:ZELDA "
    private val pokemonCodes = setOf("AXV", "AXP", "BPE", "BPR", "BPG")

    /**
     * Returns an empty Target when there is no game or URI. runCatching turns any failure,
     * including a null stream rejected by checkNotNull, into an empty Target as well.
     */
    fun target(context: Context, game: GameEntry?): Target {
        val uri = game?.romUri ?: return Target()
        return runCatching {
            context.contentResolver.openInputStream(Uri.parse(uri)).use { input ->
                target(checkNotNull(input), game.sha256)
            }
        }.getOrDefault(Target())
    }

    fun target(input: InputStream, expectedHash: String? = null): Target {
        val digest = MessageDigest.getInstance("SHA-256")
        val header = ByteArray(0xC0)
        var headerBytes = 0
        val seenMinishVariants = linkedSetOf<Int>()
        var carry = ByteArray(0)
        val buffer = ByteArray(64 * 1024)
        val needles = listOf(3, 5).associateWith { ("$MINISH_MARKER$it").toByteArray(Charsets.US_ASCII) }
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read == 0) continue
            total += read
            // Streams beyond 32 MiB are rejected at once, before anything more is hashed or
            // scanned.
            if (total > 32L * 1024 * 1024) return Target()
            digest.update(buffer, 0, read)
            // Only the first 0xC0 bytes reach header; after that toHeader is zero.
            val toHeader = minOf(read, header.size - headerBytes)
            buffer.copyInto(header, headerBytes, 0, toHeader)
            headerBytes += toHeader
            // carry prepends the last 32 bytes of the previous window, so a 31-byte needle split
            // across two reads is still found.
            val window = carry + buffer.copyOf(read)
            needles.forEach { (variant, needle) -> if (window.contains(needle)) seenMinishVariants += variant }
            carry = window.takeLast(32).toByteArray()
        }
        // A null or blank hash skips the check; otherwise the lowercase hex digest of the whole
        // stream must equal it, ignoring case.
        expectedHash?.takeIf(String::isNotBlank)?.let { expected ->
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) return Target()
        }
        // Both a full header and the fixed byte at 0xB2 are required.
        if (headerBytes < 0xC0 || header.u8(0xB2) != 0x96) return Target()
        val complement = (0xA0..0xBC).sumOf { header.u8(it) }
        // For example, bytes 0xA0..0xBC summing to 0x1234 with 0xB3 at 0xBD give 0x1234 + 0xB3 +
        // 0x19 = 0x1300, whose low byte is 0, so the header passes.
        val checksum = (complement + header.u8(0xBD) + 0x19) and 0xFF
        if (checksum != 0) return Target()
        val rawCode = header.copyOfRange(0xAC, 0xB0)
        val code = rawCode.toString(Charsets.US_ASCII)
        // The four-byte code at 0xAC may hold only uppercase letters and digits.
        if (code.any { it !in 'A'..'Z' && it !in '0'..'9' }) return Target()
        val title = header.copyOfRange(0xA0, 0xAC)
            .toString(Charsets.US_ASCII)
            .trimEnd('\u0000', ' ')
        return Target(code, seenMinishVariants, title)
    }

    /**
     * A save that is not recognised gives UNKNOWN, and a damaged one gives DAMAGED whatever the
     * ROM is.
     */
    fun assess(bytes: ByteArray, target: Target): Result {
        val evidence = identify(bytes)
            ?: return Result(Decision.UNKNOWN)
        if (!evidence.valid) return Result(Decision.DAMAGED, evidence.family)
        if (target.code.isEmpty()) return Result(Decision.UNKNOWN, evidence.family)
        val decision = when (evidence.family) {
            Family.MINISH -> when {
                // Example: a save with variant 5 against a ROM that showed only variant 3 is a
                // MISMATCH. A ROM with no variant seen and a code starting "BZM" stays UNKNOWN
                // instead.
                evidence.variant in target.minishVariants -> Decision.MATCH
                target.minishVariants.isNotEmpty() -> Decision.MISMATCH
                target.code.startsWith("BZM") -> Decision.UNKNOWN
                else -> Decision.MISMATCH
            }
            Family.POKEMON_GBA -> {
                // The save variant must then agree with the code prefix: 1 with BPE, 2 with AXV or
                // AXP, 3 with BPR or BPG.
                val compatible = target.code.take(3) in pokemonCodes
                when {
                    !compatible -> Decision.MISMATCH
                    evidence.variant == null -> Decision.UNKNOWN
                    evidence.variant == 1 && target.code.startsWith("BPE") -> Decision.MATCH
                    evidence.variant == 2 && target.code.take(3) in setOf("AXV", "AXP") -> Decision.MATCH
                    evidence.variant == 3 && target.code.take(3) in setOf("BPR", "BPG") -> Decision.MATCH
                    else -> Decision.MISMATCH
                }
            }
        }
        return Result(decision, evidence.family)
    }

    fun identify(bytes: ByteArray): Evidence? {
        val ram = GbaSaveImage.parse(bytes)?.ram ?: return null
        if (ram.size >= 0x2000) {
            // The second pass reverses each 8-byte group, so index 0 reads ram[7] and index 9
            // reads ram[14]. The unreversed reading is tried first.
            for (reversed in listOf(false, true)) {
                val b = ByteArray(0x2000) { index ->
                    ram[if (reversed) (index / 8 * 8) + 7 - index % 8 else index]
                }
                // The marker must be followed by a NUL byte at offset 0 or 0x1000; two different
                // variants leave the save marked invalid.
                val variants = listOf(0, 0x1000).mapNotNull { offset ->
                    listOf(3, 5).firstOrNull { variant ->
                        b.matches(offset, ("$MINISH_MARKER$variant".toByteArray(Charsets.US_ASCII) + 0))
                    }
                }.distinct()
                if (variants.isNotEmpty()) {
                    // One copy must hold a valid header record at +0x20, with a 0x10-byte payload
                    // at +0x70, and three slot records at +0x30, +0x40 and +0x50, each with a
                    // 0x500-byte payload.
                    val valid = variants.size == 1 && listOf(0, 0x1000).any { offset ->
                        b.matches(offset, ("$MINISH_MARKER${variants.single()}".toByteArray(Charsets.US_ASCII) + 0)) &&
                            minishRecord(b, offset + 0x20, offset + 0x70, 0x10) &&
                            (0..2).all { slot -> minishRecord(b, offset + 0x30 + slot * 0x10, offset + 0x80 + slot * 0x500, 0x500) }
                    }
                    return Evidence(Family.MINISH, variants.first(), valid)
                }
            }
        }
        var pokemonStructure = false
        // Blocks of 14 sectors of 0x1000 bytes start at 0 and 0xE000; the second is skipped unless
        // ram holds at least 0x1C000 bytes.
        if (ram.size >= 0x10000) for (base in listOf(0, 0xE000)) {
            if (base + 0xE000 > ram.size) continue
            val saves = mutableSetOf<Int>()
            var counter: Long? = null
            var checksums = true
            var complete = true
            for (slot in 0 until 14) {
                val at = base + slot * 0x1000
                val index = ram.u16(at + 0xFF4)
                val signature = ram.u32(at + 0xFF8)
                val saveCounter = ram.u32(at + 0xFFC)
                // Every footer needs the signature, an index from 0 to 13 seen only once, and the
                // same save counter as the other sectors.
                if (signature != 0x08012025L || index !in 0..13 || !saves.add(index)) {
                    complete = false
                    break
                }
                if (counter != null && counter != saveCounter) {
                    complete = false
                    break
                }
                counter = saveCounter
                if (index in 5..12) {
                    val stored = ram.u16(at + 0xFF6)
                    // Words are summed mod 2^32, then the halves are folded: a sum of 0x0003FFFE
                    // gives 0x3 + 0xFFFE = 0x10001, kept as 0x0001.
                    val sum = (0 until 0xF80 step 4).fold(0L) { total, offset ->
                        (total + ram.u32(at + offset)) and 0xFFFF_FFFFL
                    }
                    val calculated = ((sum ushr 16) + (sum and 0xFFFF)).toInt() and 0xFFFF
                    checksums = checksums && stored == calculated
                }
            }
            // A complete block with a bad checksum only marks the structure; the other block is
            // still tried.
            if (complete && saves.size == 14 && !checksums) {
                pokemonStructure = true
                continue
            }
            if (!complete || saves.size != 14) continue
            // A complete block holds all indices 0..13, so this always finds index 0.
            val saveIndex = (0..13).first { slot -> ram.u16(base + slot * 0x1000 + 0xFF4) == 0 }
            val saveBase = base + saveIndex * 0x1000
            // Section lengths whose checksum matches the stored one, paired with the variant they indicate.
            val checksummedVariants = listOf(0x890 to 2, 0xF24 to 3, 0xF2C to 1)
                .filter { (length, _) ->
                    val sum = (0 until length step 4).fold(0L) { total, offset ->
                        (total + ram.u32(saveBase + offset)) and 0xFFFF_FFFFL
                    }
                    (((sum ushr 16) + (sum and 0xFFFF)).toInt() and 0xFFFF) == ram.u16(saveBase + 0xFF6)
                }
            val gameCode = ram.u32(saveBase + 0xAC)
            // The word at 0xAC picks the variant: 1 means 3; any other nonzero value, with some
            // nonzero byte in 0x890..0xF2B, means 1; anything else means 2.
            val observedVariant = when {
                gameCode == 1L -> 3
                gameCode != 0L && (0x890 until 0xF2C).any { ram[saveBase + it] != 0.toByte() } -> 1
                else -> 2
            }
            val valid = checksummedVariants.any { (_, suffix) -> suffix == observedVariant } &&
                (0 until 0x100).any { ram[saveBase + it] != 0.toByte() }
            // The first complete block returns; the variant is kept only when a matching-length
            // checksum agrees and the first 0x100 bytes are not all zero.
            return Evidence(Family.POKEMON_GBA, observedVariant.takeIf { valid }, true)
        }
        // Only a checksum failure with no complete valid block reaches here, reported as damaged.
        if (pokemonStructure) return Evidence(Family.POKEMON_GBA, valid = false)
        return null
    }

    /**
     * Either of two copies, at status or status + 8, may satisfy the check.
     */
    private fun minishRecord(
        data: ByteArray,
        status: Int,
        payload: Int,
        payloadLength: Int,
    ): Boolean = listOf(status, status + 8).any { offset ->
        // Record tags "INIT", "DelF" and "3ZCM", read little-endian.
        when (data.u32(offset + 4)) {
            0x54494E49L, 0x466C6544L -> data.u16(offset) == 0xFFFF && data.u16(offset + 2) == 0xFFFF
            0x4D435A33L -> {
                // Each payload halfword is XORed with the bytes left before summing, and the
                // second stored halfword must be the negation: a checksum of 0x1234 needs 0xEDCC.
                val checksum = ((data.u16(offset + 4) xor 4) + (data.u16(offset + 6) xor 2) +
                    (0 until payloadLength step 2).sumOf { data.u16(payload + it) xor (payloadLength - it) }) and 0xFFFF
                data.u16(offset) == checksum && data.u16(offset + 2) == -checksum and 0xFFFF
            }
            else -> false
        }
    }

    /**
     * A needle longer than the array gives false rather than an empty range.
     */
    private fun ByteArray.contains(needle: ByteArray): Boolean =
        size - needle.size >= 0 && (0..size - needle.size).any { matches(it, needle) }

    /**
     * Out-of-range offsets return false instead of throwing.
     */
    private fun ByteArray.matches(offset: Int, needle: ByteArray): Boolean =
        offset >= 0 && offset + needle.size <= size && needle.indices.all { this[offset + it] == needle[it] }

    private fun ByteArray.u8(offset: Int): Int = this[offset].toInt() and 0xFF

    private fun ByteArray.u16(offset: Int): Int = u8(offset) or (u8(offset + 1) shl 8)

    /**
     * Little-endian like u16, returned as Long so values above 0x7FFFFFFF stay positive.
     */
    private fun ByteArray.u32(offset: Int): Long = (0..3).fold(0L) { value, index ->
        value or (u8(offset + index).toLong() shl (index * 8))
    }
}
