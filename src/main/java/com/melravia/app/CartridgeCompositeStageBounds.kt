package com.melravia.app

/** 卡带舞台在全屏视口中的垂直边界。 */
internal data class CartridgeCompositeStageBounds(
    val topPx: Int,
    val heightPx: Int,
)
