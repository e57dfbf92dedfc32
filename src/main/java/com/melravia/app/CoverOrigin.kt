/*
 * Two cover origins, LOCAL and ONLINE, with no extra data attached.
 */
package com.melravia.app

enum class CoverOrigin {
    LOCAL,
    ONLINE,
}
