/*
 * Checks and reshapes GBA save images against a core's capacity, with GbaSaveImage splitting bytes
 * into RAM and an optional RTC tail. preflight grades a file; adapt requires a non-INVALID grade,
 * then pads or trims RAM and sets the RTC; mergeCanonical folds a new save into a stored one.
 */
package com.melravia.app

object GbaSaveRamCapacityPolicy {
    /**
     * Each raw size is accepted on its own and with 16 extra bytes, so a raw size S admits both S
     * and S + 16.
     */
    val acceptedSizes: Set<Int> =
        GbaSaveImage.rawSizes.let { sizes -> sizes + sizes.map { it + 16 } }
    const val MAX_BYTES = 131_088

    /**
     * 判断存档能否按运行核心的容量载入: 原样可用为 EXACT, 需要填平/截断或处理 RTC 尾为 ADAPTED,
     * 否则为 INVALID。
     */
    fun preflight(bytes: ByteArray, coreSize: Int): SaveRamPreflight {
        val parts = GbaSaveImage.parse(bytes)
        val rawCore = GbaSaveImage.rawSize(coreSize)
        // Branches are tried in order, so an RTC control byte with bit 0x80 set gives ADAPTED even
        // when the size matches exactly.
        val compatibility = when {
            parts == null || rawCore == null -> SaveRamCompatibility.INVALID
            // 带 RTC 尾的档不能载入不带 RTC 的核心容量
            parts.rtc != null && coreSize == rawCore -> SaveRamCompatibility.INVALID
            // RAM 超出核心容量且超出部分不全是 0xFF 填充: 截断会丢数据
            parts.ram.size > rawCore && !parts.ram.erasedTail(rawCore) -> SaveRamCompatibility.INVALID
            // RTC 控制字节高位置位时需要规整
            parts.rtc != null && parts.rtc[4].toInt() and 0x80 != 0 -> SaveRamCompatibility.ADAPTED
            bytes.size == coreSize -> SaveRamCompatibility.EXACT
            else -> SaveRamCompatibility.ADAPTED
        }
        return SaveRamPreflight(bytes.size, coreSize, compatibility, bytes.sha256())
    }

    fun adapt(bytes: ByteArray, targetSize: Int, currentCore: ByteArray? = null): ByteArray {
        require(bytes.isNotEmpty() && bytes.size in acceptedSizes) { "Unsupported GBA SaveRAM capacity" }
        require(preflight(bytes, targetSize).compatibility != SaveRamCompatibility.INVALID)
        val parsed = requireNotNull(GbaSaveImage.parse(bytes))
        val rawTarget = requireNotNull(GbaSaveImage.rawSize(targetSize))
        // The buffer starts as 0xFF, so a shorter source leaves the rest erased; a longer one is
        // cut at rawTarget, which preflight allows only over an all-0xFF tail.
        val ram = ByteArray(rawTarget) { 0xFF.toByte() }
        parsed.ram.copyInto(ram, endIndex = minOf(parsed.ram.size, rawTarget))
        // A target with no bytes beyond its raw RAM gets RAM only, so any source RTC is dropped.
        if (targetSize == rawTarget) return ram
        val existingRtc = currentCore?.let(GbaSaveImage::parse)?.rtc
        // Throws when neither the source nor currentCore supplies an RTC.
        val rtc = parsed.rtc ?: requireNotNull(existingRtc)
        // 前 7 个字节全为 0 时视为无有效时钟, 改用当前核心的 RTC
        return if ((0..6).any { rtc[it].toInt() != 0 }) {
            val normalized = GbaSaveImage.normalizeRtcForCore(rtc)
            // 第 7 字节为 1 时沿用当前核心 RTC 的对应字节
            if (normalized[7].toInt() == 1 && existingRtc != null) normalized[7] = existingRtc[7]
            GbaSaveImage.Parts(ram, normalized).encode()
        } else {
            GbaSaveImage.Parts(ram, GbaSaveImage.normalizeRtcForCore(requireNotNull(existingRtc))).encode()
        }
    }

    /**
     * 把新存档合并进既有封存档: RAM 按既有长度截断或以 0xFF 填平 (只允许去掉或补上全 0xFF 的尾部),
     * RTC 优先取新存档的, 缺失时保留既有的。
     */
    fun mergeCanonical(existing: ByteArray?, incoming: ByteArray): ByteArray {
        val inc = requireNotNull(GbaSaveImage.parse(incoming))
        if (existing == null) return incoming.copyOf()
        val cur = requireNotNull(GbaSaveImage.parse(existing))
        val ram: ByteArray = when {
            inc.ram.size > cur.ram.size && inc.ram.erasedTail(cur.ram.size) -> inc.ram.copyOf(cur.ram.size)
            inc.ram.size >= cur.ram.size -> inc.ram
            else -> {
                // Shrinking is allowed only if the stored RAM past the incoming length is all
                // 0xFF; for example, stored 8 bytes and incoming 4 need bytes 4 to 7 erased.
                require(cur.ram.erasedTail(inc.ram.size))
                ByteArray(cur.ram.size) { 0xFF.toByte() }.also { inc.ram.copyInto(it) }
            }
        }
        return GbaSaveImage.Parts(ram, inc.rtc ?: cur.rtc).encode()
    }

    /**
     * Returns true when start is at or past size, since the range is then empty.
     */
    private fun ByteArray.erasedTail(start: Int): Boolean =
        (start until size).all { this[it] == 0xFF.toByte() }
}
