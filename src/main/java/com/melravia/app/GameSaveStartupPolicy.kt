/*
 * Decides at startup whether a saved emulator state must be rejected because its backup chip type
 * conflicts with the current state. The check applies only when the core is gpSP at state schema 1
 * and its SHA-256 matches the bundled artifact for its ABI; in every other case it returns false.
 * chipType checks the state's fixed size, magic and version. It then uses entry to find nested
 * tagged entries, and int reads little-endian values. A null from any parsing step means no
 * rejection.
 */
package com.melravia.app

internal object GameSaveStartupPolicy {
    fun rejectIncompatibleState(
        core: CoreBuildIdentity,
        current: ByteArray?,
        saved: ByteArray,
    ): Boolean {
        // Only for the bundled gpSP build with state schema 1: reject a saved
        // state whose backup chip type is 2 while the current state reports 0.
        if (core.coreId != "gpsp" || core.stateSchemaVersion != 1) return false
        // An ABI with no bundled artifact throws here, which skips the check instead of failing
        // startup.
        val expected = runCatching { BundledGpsp.artifact(core.abi) }.getOrNull() ?: return false
        // Hex digests may differ only in letter case, so they are compared ignoring case.
        if (!expected.binarySha256.equals(core.buildSha256, ignoreCase = true)) {
            return false
        }
        val currentChip = current.chipType() ?: return false
        if (currentChip != 0) return false
        return saved.chipType() == 2
    }

    private fun ByteArray?.chipType(): Int? {
        val bytes = this ?: return null
        // The state must be exactly 425,984 bytes long, and its first int, the top-level section
        // size, must equal that length.
        if (bytes.size != 425_984 || bytes.int(0) != bytes.size) return null
        val header = bytes.entry(0, "info-magic", 16) ?: return null
        val version = bytes.entry(0, "info-version", 16) ?: return null
        // A magic or version mismatch means the layout below cannot be trusted, so no chip type is
        // reported.
        if (bytes.int(header) != 0x06BA_C0DE || bytes.int(version) != 0x0001_0004) {
            return null
        }
        // backup is a nested section (type 3); backup-type is a 4-byte int entry (type 16) inside
        // it.
        val backup = bytes.entry(0, "backup", 3) ?: return null
        val chip = bytes.entry(backup, "backup-type", 16) ?: return null
        return bytes.int(chip)
    }

    /**
     * A section is a 4-byte size covering the whole section, then entries, then a zero byte. Each
     * entry is a type byte, a zero-terminated name and its data. The function returns the data
     * offset for key only when that entry's type equals kind.
     */
    private fun ByteArray.entry(start: Int, key: String, kind: Int): Int? {
        val size = int(start) ?: return null
        // The minimum size of 5 is the size field plus the terminating zero.
        if (size < 5 || size > this.size - start || this[start + size - 1] != 0.toByte()) {
            return null
        }
        var offset = start + 4
        val payloadEnd = start + size - 1
        while (offset < payloadEnd) {
            val type = this[offset++].toInt() and 0xff
            val nameStart = offset
            while (offset < payloadEnd && this[offset] != 0.toByte()) offset++
            if (offset >= payloadEnd) return null
            // The name is compared byte by byte with the key's char codes, so only ASCII keys can
            // match.
            val matches = offset - nameStart == key.length &&
                key.indices.all { this[nameStart + it].toInt() == key[it].code }
            offset++
            val dataSize = when (type) {
                // Types 3 and 4 start with their own size field, which already counts those 4
                // bytes.
                3, 4 -> int(offset)?.takeIf { it >= 5 } ?: return null
                // Type 5 takes its length field plus 5 bytes of framing, and the length must fit
                // before the payload end.
                5 -> int(offset)?.takeIf { it in 0..(payloadEnd - offset - 5) }
                    ?.plus(5) ?: return null
                16 -> 4
                else -> return null
            }
            // An entry that overruns its section ends the parse with null.
            if (offset + dataSize > payloadEnd) return null
            // A matching name with the wrong type returns null and does not search for a later
            // entry with the same name.
            if (matches) return if (type == kind) offset else null
            offset += dataSize
        }
        // The terminator was reached without finding key.
        return null
    }

    /**
     * Little-endian read: the bytes 01 02 00 00 give 0x0201 = 513.
     */
    private fun ByteArray.int(offset: Int): Int? {
        // Offsets with fewer than 4 bytes remaining return null instead of throwing.
        if (offset < 0 || offset > size - 4) return null
        return (0..3).fold(0) { value, index ->
            value or ((this[offset + index].toInt() and 0xff) shl (index * 8))
        }
    }
}
