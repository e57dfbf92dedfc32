/*
 * Offers one bundled mGBA core and treats it as installed only when its native library in the
 * app's native library directory passes verification for the device ABI. Build identities and
 * generation snapshots come from that check. Every remote install, rollback, cleanup and removal
 * operation returns a failure with the same fixed message.
 */
package com.melravia.app

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File

class CoreRepository(
    private val context: Context,
    private val operationCoordinator: CoreOperationCoordinator = CoreOperationRegistry.coordinator,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Takes the first device ABI, in the device's order, that appears in
     * CoreArtifact.SUPPORTED_ABIS, so [arm64-v8a, armeabi-v7a] with only armeabi-v7a supported
     * gives armeabi-v7a. If none match, it falls back to "unsupported".
     */
    private val runtimeAbi = Build.SUPPORTED_ABIS.firstOrNull(CoreArtifact.SUPPORTED_ABIS::contains) ?: "unsupported"

    val catalog: List<CoreDefinition> = listOf(
        CoreDefinition(
            id = "mgba",
            name = "mGBA",
            platform = "GBA",
            source = CoreDefinition.Source.BUNDLED,
            artifactVersion = "mGBA 0.10.5 · MelraVia RTC1 PM 16KB 2026-10-25",
            license = "MPL-2.0",
            description = "随应用提供的 GBA 模拟核心；此版本暂不支持联机",
            capabilities = CoreDistributionPolicy.capabilities(),
        )
    )

    /**
     * Throws IllegalArgumentException at the first failing check, so an unsupported ABI is
     * reported before any library verification.
     */
    fun prepareBundledCores() {
        require(runtimeAbi in CoreArtifact.SUPPORTED_ABIS) { "当前设备 ABI 不受支持" }
        require(installedFile("mgba") != null) { "内置 mGBA 核心校验失败，请重新安装应用" }
    }

    fun installedFile(coreId: String): File? {
        // Any id other than "mgba" returns null without touching the disk.
        if (coreId != "mgba") return null
        val file = File(context.applicationInfo.nativeLibraryDir, "libmgba_libretro.so")
        // A missing or unverified file gives null, which isInstalled and buildIdentity read as not
        // installed; verification runs again on every call.
        return file.takeIf { BundledMgba.verify(it, runtimeAbi) }
    }

    fun isInstalled(core: CoreDefinition): Boolean = installedFile(core.id) != null

    fun bundledArchiveSha256(): String? = null

    /**
     * Returns null only for ids not in the catalog; a listed core that fails verification still
     * gets an identity, with installed false and a null hash.
     */
    fun buildIdentity(coreId: String): CoreBuildIdentity? {
        val definition = catalog.firstOrNull { it.id == coreId } ?: return null
        val installed = installedFile(coreId)
        return CoreBuildIdentity(
            coreId = definition.id,
            artifactVersion = definition.artifactVersion,
            buildSha256 = installed?.let(BundledMgba::sha256),
            abi = runtimeAbi,
            installed = installed != null,
        )
    }

    /**
     * No previous artifact is tracked, so previousArtifactSha256 is always null.
     */
    fun generationSnapshot(core: CoreDefinition): CoreGenerationSnapshot {
        val current = buildIdentity(core.id)
        return CoreGenerationSnapshot(
            status = if (current?.installed == true) CoreCatalogBuildStatus.CURRENT else CoreCatalogBuildStatus.NOT_INSTALLED,
            activeArtifactSha256 = current?.buildSha256,
            previousArtifactSha256 = null,
            activeArtifactVersion = current?.artifactVersion,
            activeAbi = runtimeAbi,
        )
    }

    fun hasRemoteManagementState(core: CoreDefinition): Boolean = false

    fun installRemote(
        core: CoreDefinition,
        cancellation: CoreInstallCancellationToken = CoreInstallCancellationToken(),
        onProgress: (CoreInstallProgress) -> Unit = {},
        callback: (Result<File>) -> Unit,
    ) {
        // The failure is posted to the main looper, so the callback runs on the main thread after
        // installRemote has returned.
        Handler(Looper.getMainLooper()).post {
            callback(Result.failure(IllegalStateException(UPDATE_MESSAGE)))
        }
    }

    fun rollbackRemote(core: CoreDefinition): Result<CoreBuildIdentity?> = disabled()

    fun rollbackBundledCore(): Result<CoreBuildIdentity?> = disabled()

    fun cleanupRemoteOrphans(core: CoreDefinition): Result<Unit> = disabled()

    fun removeRemote(core: CoreDefinition, beforeDeactivate: () -> Unit = {}): Result<Unit> = disabled()

    /**
     * Shared by each disabled management operation.
     */
    private fun <T> disabled(): Result<T> = Result.failure(IllegalStateException(UPDATE_MESSAGE))

    companion object {
        private const val UPDATE_MESSAGE = "模拟核心随应用更新，不支持单独下载、移除或回退"
    }
}
