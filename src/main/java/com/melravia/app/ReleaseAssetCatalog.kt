/*
 * Holds the fixed, ordered list of ten license and notice file names as plain strings, without
 * paths. The order shown here is the order any caller iterating the list will see.
 */
package com.melravia.app

object ReleaseAssetCatalog {
    val licenseFiles =
        listOf(
            "alibaba-puhuiti-3-legal.txt",
            "Apache-2.0.txt",
            "feather-MIT.txt",
            "libretro-database-CC-BY-SA-4.0.txt",
            "unicode-library-pinyin.txt",
            "libretro-api-MIT.txt",
            "model-CC-BY-4.0.txt",
            "filament-NOTICE.txt",
            "runtime-NOTICES.txt",
            "game-names-NOTICE.txt",
        )
}
