/*
 * Caches resource bytes by path and evicts the least recently read entries so that retained bytes
 * stay within the limit; reads and close are synchronized on the instance.
 */
package com.melravia.app

/** Bounds cache retention without limiting installed asset size. */
internal class CartridgeResourceByteCache(private val byteLimit: Int) {
    init { require(byteLimit > 0) }

    /**
     * Access order true makes iteration start at the least recently read entry.
     */
    private val entries = LinkedHashMap<String, ByteArray>(4, 0.75f, true)
    private var retainedBytes = 0
    private var closed = false

    @Synchronized
    fun read(path: String, reader: (String) -> ByteArray): ByteArray {
        entries[path]?.let { return it }
        val value = reader(path)
        check(value.isNotEmpty()) { "Empty cartridge resource: $path" }
        // Oversized reads, and any read after close, are returned without caching.
        if (!closed && value.size <= byteLimit) {
            while (retainedBytes + value.size > byteLimit) {
                val oldest = entries.entries.iterator()
                retainedBytes -= oldest.next().value.size
                oldest.remove()
            }
            entries[path] = value
            retainedBytes += value.size
        }
        return value
    }

    @Synchronized
    fun close() {
        closed = true
        entries.clear()
        retainedBytes = 0
    }
}
