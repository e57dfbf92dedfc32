/*
 * Holds a pinned SHA-256 for each supported ABI of the bundled mGBA library and checks candidate
 * files. verify requires a known ABI plus an ELF header with 64-bit class and the matching machine
 * value. sha256 streams a file into lowercase hex in the same format as the stored hashes.
 */
package com.melravia.app

import java.io.File
import java.security.MessageDigest

object BundledMgba {
    const val SOURCE_COMMIT = "26b7884bc25a5933960f3cdcd98bac1ae14d42e2"
    const val VERSION = "mGBA 0.10.5 · MelraVia RTC1 PM 16KB 2026-10-25"
    const val LIBRARY_NAME = "libmgba_libretro.so"

    private val hashes = mapOf(
        "arm64-v8a" to "1e84476def979614908cfa491eeb9b04ded782ab52df8e3634a1e9ea52282645",
        "x86_64" to "b4a7b15143c15d01523e9244ed21225d0c6d64c9b5abbb40d70ba0e3443e920e",
    )

    /**
     * Returns null for any ABI not in the map, which makes verify return false.
     */
    fun expectedHash(abi: String): String? = hashes[abi]

    /**
     * Any exception gives false, as does a first read that returns fewer than 20 header bytes.
     */
    fun verify(file: File, abi: String): Boolean = runCatching {
        if (expectedHash(abi) == null) return false
        file.isFile && file.length() >= 20L && run {
            val header = ByteArray(20)
            file.inputStream().use { input ->
                if (input.read(header) != header.size) return@runCatching false
            }
            val machine = (header[18].toInt() and 0xff) or ((header[19].toInt() and 0xff) shl 8)
            header[0].toInt() == 0x7f &&
                header[1].toInt() == 'E'.code &&
                header[2].toInt() == 'L'.code &&
                header[3].toInt() == 'F'.code &&
                header[4].toInt() == 2 &&
                machine == when (abi) {
                    "arm64-v8a" -> 183
                    "x86_64" -> 62
                    else -> -1
                }
        }
    }.getOrDefault(false)

    /**
     * Hashes in 64 KiB chunks so the library is never held in memory at once.
     */
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
