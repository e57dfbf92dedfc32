package com.melravia.app

/**
 * Classifies a cover failure as network, not found, invalid image or other.
 */
enum class CoverFailureKind { NETWORK, NOT_FOUND, INVALID_IMAGE, OTHER }
