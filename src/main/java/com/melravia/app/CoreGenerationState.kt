package com.melravia.app

/**
 * The active and previous generation of an installed core, stored as key=value lines in the
 * hidden state file that CoreInstallLayout reads. Hashes are kept in CoreInstallLayout's normal
 * (upper-case) form.
 */
data class CoreGenerationState(
    val activeArtifactSha256: String,
    val previousArtifactSha256: String? = null,
    val version: String? = null,
    val abi: String? = null,
    val previousVersion: String? = null,
    val previousAbi: String? = null,
) {
    /** The new build becomes active and the current one previous; re-activating keeps the previous. */
    fun activate(hash: String, version: String?, abi: String?): CoreGenerationState {
        val normalized = CoreInstallLayout.normalizeSha256(hash)
        if (normalized == activeArtifactSha256) return copy(version = version, abi = abi)
        return CoreGenerationState(normalized, activeArtifactSha256, version, abi, this.version, this.abi)
    }

    /** Swaps active and previous, so a rollback can itself be rolled forward; null without a previous. */
    fun rollback(): CoreGenerationState? = previousArtifactSha256?.let {
        CoreGenerationState(it, activeArtifactSha256, previousVersion, previousAbi, version, abi)
    }

    fun encode(): String = buildString {
        append("version=1\n")
        append("active=").append(activeArtifactSha256).append('\n')
        previousArtifactSha256?.let { append("previous=").append(it).append('\n') }
        version?.let { append("active_version=").append(it.oneLine()).append('\n') }
        abi?.let { append("active_abi=").append(it.oneLine()).append('\n') }
        previousVersion?.let { append("previous_version=").append(it.oneLine()).append('\n') }
        previousAbi?.let { append("previous_abi=").append(it.oneLine()).append('\n') }
    }

    companion object {
        /** Null for anything but a version 1 record with a valid active hash (a removed core has none). */
        fun decode(text: String): CoreGenerationState? {
            val values = text.lineSequence().filter { '=' in it }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            if (values["version"] != "1") return null
            val active = values["active"]?.takeIf(CoreInstallLayout::isSha256) ?: return null
            val previous = values["previous"]?.let { if (CoreInstallLayout.isSha256(it)) it else return null }
            return CoreGenerationState(
                CoreInstallLayout.normalizeSha256(active),
                previous?.let(CoreInstallLayout::normalizeSha256),
                values["active_version"], values["active_abi"], values["previous_version"], values["previous_abi"],
            )
        }

        private fun String.oneLine() = replace('\n', ' ').replace('\r', ' ')
    }
}
