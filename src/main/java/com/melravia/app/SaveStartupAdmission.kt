package com.melravia.app

object SaveStartupAdmission {
    /**
     * Absent admits startup and Blocked refuses it. A thrown error, including an unaccepted or
     * null size, yields false.
     */
    fun apply(read: SaveRamStartupRead, expectedSize: Int?, write: (ByteArray) -> Boolean, readBack: () -> ByteArray?): Boolean = when (read) {
        SaveRamStartupRead.Absent -> true
        is SaveRamStartupRead.Blocked -> false
        is SaveRamStartupRead.Ready -> runCatching {
            require(expectedSize in GbaSaveRamCapacityPolicy.acceptedSizes)
            val requested = checkNotNull(expectedSize)
            // The current contents are only needed when the raw image size differs from the requested one.
            val existing = if (GbaSaveImage.rawSize(requested) != requested) readBack() else null
            val bytes = GbaSaveRamCapacityPolicy.adapt(read.bytes, requested, existing)
            // Succeeds only when the stored bytes read back identical to those written.
            write(bytes) && readBack()?.contentEquals(bytes) == true
        }.getOrDefault(false)
    }
}
