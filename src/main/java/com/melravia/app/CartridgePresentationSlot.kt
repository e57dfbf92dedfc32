/*
 * Fixed carousel positions. Ordinal order breaks depth ties in blend ordering.
 */
package com.melravia.app

enum class CartridgePresentationSlot { LEFT, CENTER, RIGHT }
