/*
 * Names the two modes for handling a base color.
 */
package com.melravia.app

enum class BaseColorHandling {
    DIRECT_RUNTIME_TINT,

    DIAGNOSTIC_SOURCE_TEXTURE_COMPENSATION,
}
