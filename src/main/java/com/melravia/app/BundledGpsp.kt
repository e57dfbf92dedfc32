/*
 * Maps each supported ABI to its bundled core archive and expected hashes, and decides whether two
 * builds may share save states. For that, both must report core id gpsp, the same ABI and state
 * schema 1, and each build hash must be one of the hashes accepted for that ABI.
 */
package com.melravia.app

object BundledGpsp {
    const val VERSION = "gpSP v1.1.0-5b6e751 · MelraVia sramfix1 2026-10-04"
    const val PREVIOUS_VERSION =
        "gpSP v1.1.0-5b6e751 · MelraVia cacheguard1 2026-09-14"

    /**
     * Only arm64-v8a and x86_64 are known; any other ABI throws IllegalStateException through
     * error().
     */
    fun artifact(abi: String): BundledGpspArtifact = when (abi) {
        "arm64-v8a" -> BundledGpspArtifact(
            abi = abi,
            archive = "cores/gpsp_libretro_android.so.zip",
            archiveSha256 = "A00FC408A366D6B7DD33355D28BCEE1B462D975BFB3B277A922C4ADC93422414",
            binarySha256 = "964443F92969327A8FDC8596F2D78ED4DF6156101CF1F31B1F65A5479243DC3B",
            previousBinarySha256 = "C6A43446EB5D5E5C51BAE16F61D1D04057847463A4C3B774D1A9EB03DD628A4A",
            additionalCompatibleBinarySha256 = setOf(
                "393144E85B93DA05998F456B3854D062DC673D293E477DBFF4C6E8F22688E4D1",
            ),
        )
        "x86_64" -> BundledGpspArtifact(
            abi = abi,
            archive = "cores/gpsp_libretro_android_x86_64.so.zip",
            archiveSha256 = "92EE4C0BE0EAD8A31DBA99CF54DC642EE2E6CC91365B614CDC8343F4A4078A62",
            binarySha256 = "8EB8761C98F090304B0F8FDFC4231F7DA9540BD6EB25C65F22EF1BE5E3323B29",
            previousBinarySha256 = "C8042CCC5035BE0CC3EF98A2A2905844FF15BCC14A1EEF5C053433F40413272B",
            additionalCompatibleBinarySha256 = setOf(
                "A3C1B0084DEC310E52016B995A7E4A96A2B57A09DEDBB301494D4D2A05BA4255",
            ),
        )
        else -> error("不支持的 gpSP ABI：$abi")
    }

    fun stateCompatible(left: CoreBuildIdentity, right: CoreBuildIdentity): Boolean {
        if (
            left.coreId != "gpsp" ||
                right.coreId != "gpsp" ||
                left.abi != right.abi ||
                left.stateSchemaVersion != 1 ||
                right.stateSchemaVersion != 1
        ) {
            return false
        }
        // An unsupported ABI makes artifact throw, and that is turned into false instead of being
        // passed on.
        val accepted = runCatching { artifact(left.abi) }.getOrNull() ?: return false
        val hashes = setOf(
            accepted.binarySha256,
            accepted.previousBinarySha256,
        ) + accepted.additionalCompatibleBinarySha256
        // Hashes are trimmed and upper-cased before lookup, so a lowercase hash still matches; a
        // null hash gives null, which is not in the set, so the result is false.
        return left.buildSha256?.trim()?.uppercase() in hashes &&
            right.buildSha256?.trim()?.uppercase() in hashes
    }
}
