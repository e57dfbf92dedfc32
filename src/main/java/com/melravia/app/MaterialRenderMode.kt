/*
 * Two render modes a material can take: opaque or translucent.
 */
package com.melravia.app

enum class MaterialRenderMode {
    OPAQUE,
    TRANSLUCENT,
}
