/*
 * Keeps a string map in one file guarded by a SHA-256 checksum, with all access serialized on a
 * shared lock. transaction reads the file, lets the block edit a copy and writes it back; nested
 * calls on the same thread edit the already open map instead, and snapshot sees that open map too.
 * Writes go to a synced sibling file that is then atomically moved over the target.
 */
package com.melravia.app

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

internal class DurableStateStore(
    private val file: File,
    private val legacy: () -> Map<String, String> = { emptyMap() },
    private val phase: (String) -> Unit = {},
) {
    // Canonical path, so two File objects naming the same file share one open transaction.
    private val key = file.canonicalPath
    private data class Transaction(val values: MutableMap<String, String>)
    fun snapshot(): Map<String, String> = synchronized(LOCK) { active.get()[key]?.values?.toMap() ?: read() }
    fun <T> transaction(block: (MutableMap<String, String>) -> T): T = synchronized(LOCK) {
        val existing = active.get()[key]
        if (existing != null) {
            val before = existing.values.toMap()
            // Restores the shared map if the nested block throws, so the outer transaction cannot
            // commit its partial edits.
            try { return block(existing.values) } catch (error: Throwable) { existing.values.apply { clear(); putAll(before) }; throw error }
        }
        val original = read()
        val updated = original.toMutableMap()
        active.get()[key] = Transaction(updated)
        // Writes when the map changed, or when the file is missing so legacy values get persisted;
        // finally clears the entry even when the block or write fails.
        return try { block(updated).also { if (updated != original || !file.exists()) write(updated) } }
            finally { active.get().remove(key) }
    }
    // File layout: magic (4 bytes), body length (4 bytes), SHA-256 of body (32 bytes), properties body.
    private fun read(): Map<String, String> {
        if (!file.exists()) return legacy().toMap()
        // Any failed check or read surfaces as an IOException, and the file is left as it was.
        return try { DataInputStream(BufferedInputStream(FileInputStream(file))).use { stream ->
            check(stream.readInt() == MAGIC) { "不支持的库数据版本" }
            // 40 is the header size (4 + 4 + 32), so a 140-byte file must declare a 100-byte body.
            val length = stream.readInt(); check(length >= 0 && length.toLong() == file.length() - 40) { "库数据长度校验失败" }
            val expected = ByteArray(32).also { stream.readFully(it) }
            val bytes = ByteArray(length).also { stream.readFully(it) }
            check(MessageDigest.isEqual(expected, digest(bytes))) { "库数据校验失败" }
            Properties().apply { load(ByteArrayInputStream(bytes)) }.let { properties -> properties.stringPropertyNames().associateWith { name -> properties.getProperty(name) } }
        } } catch (error: Exception) { throw IOException("游戏库数据无法读取，已保留原文件；请勿清空应用数据", error) }
    }
    private fun write(values: Map<String, String>) {
        file.parentFile?.let { if (!it.isDirectory && !it.mkdirs()) error("无法创建库目录") }
        val body = ByteArrayOutputStream().use { output -> Properties().apply { putAll(values) }.store(output, null); output.toByteArray() }
        val next = File(file.parentFile, "${file.name}.next")
        phase("BEFORE_WRITE")
        FileOutputStream(next).use { stream ->
            DataOutputStream(stream).run { writeInt(MAGIC); writeInt(body.size); write(digest(body)); write(body); flush(); stream.fd.sync() }
        }
        phase("SNAPSHOT_SYNCED")
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        phase("SNAPSHOT_COMMITTED")
    }
    private fun digest(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    companion object {
        private const val MAGIC = 0x504C5331
        val LOCK = Any()
        // Open transactions of the current thread, keyed by canonical path.
        private val active = ThreadLocal.withInitial { mutableMapOf<String, Transaction>() }
    }
}
