/*
 * Evidence kinds: CRC32 plus size, game code plus size, or game code alone.
 */
package com.melravia.app

enum class CoverIdentityEvidence { CRC32_SIZE, GAME_CODE_SIZE, GAME_CODE }
