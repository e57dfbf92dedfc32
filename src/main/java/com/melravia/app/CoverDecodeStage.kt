package com.melravia.app

/**
 * Four stages of cover decoding: none, waiting, active and failed.
 */
enum class CoverDecodeStage { NONE, WAITING, ACTIVE, FAILED }
