/*
 * Keeps a stored image reference only when UUID.fromString parses it, returning the canonical
 * string; otherwise null.
 */
package com.melravia.app

import java.util.UUID

/**
 * 只接受 UUID 图片引用；无法解析的值返回 null。
 */
object CartridgeBackgroundPreferenceCodec {
    fun decodeImageId(value: String?): String? =
        value?.let { candidate ->
            runCatching { UUID.fromString(candidate).toString() }.getOrNull()
        }
}
