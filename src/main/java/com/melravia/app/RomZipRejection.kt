/*
 * Categories carried by RomZipException, so callers can branch on the rejection kind instead of
 * parsing message text.
 */
package com.melravia.app

internal enum class RomZipRejection {
    INVALID_ARCHIVE,
    ZIP64_UNSUPPORTED,
    TOO_MANY_ENTRIES,
    UNSAFE_PATH,
    ENCRYPTED,
    SYMBOLIC_LINK,
    UNSUPPORTED_COMPRESSION,
    NESTED_ARCHIVE,
    UNEXPECTED_FILE,
    MULTIPLE_ROMS,
    MISSING_ROM,
    EMPTY_ROM,
    ARCHIVE_TOO_LARGE,
    ROM_TOO_LARGE,
    SUSPICIOUS_COMPRESSION,
}
