/*
 * Hit regions returned by tapTarget; NONE means no region matched.
 */
package com.melravia.app

/** 轮播 Tap 可命中的区域。 */
internal enum class CartridgeCarouselTapTarget {
    NONE,
    LEFT_CARD,
    CENTER_CARD,
    RIGHT_CARD,
    TITLE_MODULE,
}
