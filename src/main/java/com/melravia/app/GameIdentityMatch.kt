/*
 * Records how a game's identity match was made, as stored in GameIdentity.match.
 */
package com.melravia.app

enum class GameIdentityMatch { CRC_EXACT, SERIAL_HINT }
