package com.melravia.app

/** Controller addressing convention. */
enum class ControllerLayout {
    /**
     * Reordering entries changes their ordinals and their compareTo order.
     */
    XBOX,
    NINTENDO,
    PLAYSTATION,
    GENERIC,
    UNKNOWN,
}
