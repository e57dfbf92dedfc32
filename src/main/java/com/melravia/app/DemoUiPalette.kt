/*
 * Groups eleven Int values that style the demo UI, from background to cartridge frame.
 */
package com.melravia.app

internal data class DemoUiPalette(
    val background: Int,
    val dot: Int,
    val text: Int,
    val muted: Int,
    val hint: Int,
    val surface: Int,
    val panel: Int,
    val border: Int,
    val detailBorder: Int,
    val shadow: Int,
    val cartridgeFrame: Int
)
