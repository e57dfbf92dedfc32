/*
 * Derives a stable 64-character lowercase hex key per core build from a SHA-256 digest.
 */
package com.melravia.app

import java.security.MessageDigest
import java.util.Locale

/**
 * 由核心 ID 与构建标识（优先使用构建摘要，否则使用版本、ABI 与 schema）
 * 生成 SHA-256 十六进制命名空间键。
 */
object CoreOptionBuildNamespace {
    fun key(build: CoreBuildIdentity): String {
        // Trimming and uppercasing make case or whitespace variants of one digest give the same
        // key.
        val buildPart = build.buildSha256?.trim()?.uppercase(Locale.ROOT)
            ?: "${build.artifactVersion}|${build.abi}|schema-${build.stateSchemaVersion}"
        val payload = "${build.coreId}|$buildPart"
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(payload.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(Locale.ROOT, it.toInt() and 0xff) }
    }
}
