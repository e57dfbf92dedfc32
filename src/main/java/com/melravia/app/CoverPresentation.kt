/*
 * Eight display states for a cover, which CoverPresentationPolicy chooses and labels.
 */
package com.melravia.app

enum class CoverPresentation {
    READY,
    DEFAULT,
    WAITING,
    ACTIVE,
    UNAVAILABLE,
    OFFLINE,
    CONSENT,
    FAILED,
}
